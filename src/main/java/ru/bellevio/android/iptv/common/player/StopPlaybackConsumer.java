package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * The player went to the background: the service pauses unless picture-in-picture shows it.
 */
class StopPlaybackConsumer implements Consumer<PlaybackService> {

    private final VideoActivity activity;

    StopPlaybackConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService service) {
        // May run after onStop, once the service binding completes.
        service.onActivityStopped(activity);
    }
}
