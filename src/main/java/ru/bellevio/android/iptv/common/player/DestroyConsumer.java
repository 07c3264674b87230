package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

/**
 * The destroyed player stops hearing the service's events and stops hosting its surfaces.
 */
class DestroyConsumer implements Consumer<PlaybackService> {

    private final VideoActivity activity;

    DestroyConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PlaybackService service) {
        service.removeListener(activity);
        // Clears the host only while it is still this activity; a newer one may already have taken
        // over.
        if (service.getSurfaceHost() == activity)
            service.attachSurfaceHost(null);
    }
}
