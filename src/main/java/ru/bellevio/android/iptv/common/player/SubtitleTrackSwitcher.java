package ru.bellevio.android.iptv.common.player;

import java.util.function.Function;

import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Shows the chosen subtitle track in place of the current one; once the engine has switched, it
 * is kept as the channel's choice. A failed switch gives nothing.
 */
final class SubtitleTrackSwitcher implements Function<Object, Object> {

    private final BasePlayerEngine engine;
    private final StreamItem stream;

    SubtitleTrackSwitcher(BasePlayerEngine engine, StreamItem stream) {
        this.engine = engine;
        this.stream = stream;
    }

    @Override
    public Object apply(Object value) {
        BasePlayerEngine.TrackList tracks = (BasePlayerEngine.TrackList) value;
        PlayerSettings settings = stream.getChannel().getSettings();
        // The engine switches from the saved track (negative read as 0) to tracks.selected.
        return engine.selectSubtitlesTrack(Math.max(settings.getSubtitlesTrack(), 0), tracks.selected)
                .map(done -> {
                    // Only a TRUE answer goes on. False or null gives null, and the channel's
                    // setting stays.
                    if (!Boolean.TRUE.equals(done))
                        return null;
                    // Saved only after the engine switched, so a failure leaves the stored choice
                    // unchanged.
                    settings.setSubtitlesTrack(tracks.selected);
                    return tracks;
                });
    }
}
