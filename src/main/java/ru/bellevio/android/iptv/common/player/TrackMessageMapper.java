package ru.bellevio.android.iptv.common.player;

import java.util.function.Function;

/**
 * The name of the track just chosen, to show the user.
 */
final class TrackMessageMapper implements Function<Object, Object> {

    static final TrackMessageMapper INSTANCE = new TrackMessageMapper();

    @Override
    public Object apply(Object value) {
        BasePlayerEngine.TrackList tracks = (BasePlayerEngine.TrackList) value;
        // selected must lie within items, as the earlier steps set it.
        return new BasePlayerEngine.Message(tracks.items.get(tracks.selected));
    }
}
