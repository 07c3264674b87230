package ru.bellevio.android.iptv.common.player;

import java.util.function.Function;

/**
 * An engine's audio tracks, or nothing when it has none.
 */
final class AudioTracksMapper implements Function<Object, Object> {

    static final AudioTracksMapper INSTANCE = new AudioTracksMapper();

    @Override
    public Object apply(Object tracks) {
        // An empty list becomes null, so later steps see no tracks at all.
        return ((BasePlayerEngine.TrackList) tracks).items.isEmpty() ? null : tracks;
    }
}
