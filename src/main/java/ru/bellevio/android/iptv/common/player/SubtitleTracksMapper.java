package ru.bellevio.android.iptv.common.player;

import java.util.function.Function;

/**
 * An engine's subtitle tracks ("Disable" first), or nothing when it has none.
 */
final class SubtitleTracksMapper implements Function<Object, Object> {

    static final SubtitleTracksMapper INSTANCE = new SubtitleTracksMapper();

    @Override
    public Object apply(Object tracks) {
        // Only an empty list becomes null. A list holding just "Disable" passes here.
        return ((BasePlayerEngine.TrackList) tracks).items.isEmpty() ? null : tracks;
    }
}
