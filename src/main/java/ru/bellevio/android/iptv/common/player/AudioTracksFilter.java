/*
 * Turns a TrackList into a PlaybackResult. The list is kept only when it has two or more tracks;
 * with zero or one, the result is built from null.
 */
package ru.bellevio.android.iptv.common.player;

import java.util.function.Function;

import ru.bellevio.android.iptv.common.util.result.PlaybackResult;

/**
 * Switching needs a second audio track to switch to.
 */
final class AudioTracksFilter implements Function<Object, Object> {

    static final AudioTracksFilter INSTANCE = new AudioTracksFilter();

    private final PlaybackResult.Factory results = new PlaybackResult.Factory();

    @Override
    public Object apply(Object tracks) {
        return results.get(((BasePlayerEngine.TrackList) tracks).items.size() > 1 ? tracks : null);
    }
}
