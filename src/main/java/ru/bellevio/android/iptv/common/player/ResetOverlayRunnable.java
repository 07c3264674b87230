package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;

/**
 * Puts the overlay back as the cast state says: the casting message, or the bare picture.
 */
class ResetOverlayRunnable implements Runnable {

    private final VideoActivity activity;

    ResetOverlayRunnable(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The cast state is read when the task runs, so it is current then.
        activity.updateCastState(ChromecastService.getInstance(activity).isConnected());
    }
}
