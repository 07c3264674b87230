/*
 * Given a TrackList, asks the engine to select its selected audio track, then saves that index in
 * the stream's channel settings.
 */
package ru.bellevio.android.iptv.common.player;

import java.util.function.Consumer;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Plays the chosen audio track and keeps it as the channel's choice.
 */
final class AudioTrackSwitcher implements Consumer<Object> {

    private final BasePlayerEngine engine;
    private final StreamItem stream;

    AudioTrackSwitcher(BasePlayerEngine engine, StreamItem stream) {
        this.engine = engine;
        this.stream = stream;
    }

    @Override
    public void accept(Object value) {
        int selected = ((BasePlayerEngine.TrackList) value).selected;
        // Passes -1 as the deselect index, so only the selected index names a track.
        engine.selectAudioTrack(-1, selected);
        stream.getChannel().getSettings().setAudioTrack(selected);
    }
}
