package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * Leaving the player ends playback, unless a renderer plays it; a pause for anything else (a
 * dialog, picture-in-picture) keeps it going.
 */
class PausePlaybackConsumer implements Consumer<PlaybackService> {

    private final VideoActivity activity;

    PausePlaybackConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService service) {
        // isFinishing separates leaving the player from a pause that keeps the activity, such as
        // picture-in-picture.
        if (activity.isFinishing() && !service.isTranscoding())
            service.stop();
    }
}
