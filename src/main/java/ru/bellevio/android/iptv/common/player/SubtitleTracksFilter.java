/*
 * Wraps a track list in a PlaybackResult, passing the list on only when it has at least two
 * entries.
 */
package ru.bellevio.android.iptv.common.player;

import java.util.function.Function;

import ru.bellevio.android.iptv.common.util.result.PlaybackResult;

/**
 * Switching needs a subtitle track beside the "Disable" entry.
 */
final class SubtitleTracksFilter implements Function<Object, Object> {

    static final SubtitleTracksFilter INSTANCE = new SubtitleTracksFilter();

    private final PlaybackResult.Factory results = new PlaybackResult.Factory();

    @Override
    public Object apply(Object tracks) {
        // A list of size 1 gives results.get(null); a list of size 3 gives the list itself.
        return results.get(((BasePlayerEngine.TrackList) tracks).items.size() > 1 ? tracks : null);
    }
}
