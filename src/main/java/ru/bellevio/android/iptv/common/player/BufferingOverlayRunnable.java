package ru.bellevio.android.iptv.common.player;

import android.view.View;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * The picture is up, here or on the receiver: the spinner goes, and while casting the overlay
 * with the channel logo covers the surfaces.
 */
class BufferingOverlayRunnable implements Runnable {

    private final VideoActivity activity;

    BufferingOverlayRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The spinner goes whether or not a cast is running.
        activity.findViewById(R.id.progress_container).setVisibility(View.GONE);
        // While casting, the picture plays on the receiver, so the overlay hides the local
        // surfaces.
        if (ChromecastService.getInstance(activity).isConnected())
            activity.findViewById(R.id.overlay_background).setVisibility(View.VISIBLE);
    }
}
