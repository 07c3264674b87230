package ru.bellevio.android.iptv.common.player;

import android.view.WindowManager;

/**
 * Keeps the screen on while the player shows a stream. An error lets it sleep again; when the
 * loading stops and the stream plays, it is kept on.
 */
class PlaybackControls {

    private final VideoActivity activity;

    PlaybackControls(VideoActivity activity) {
        this.activity = activity;
        // Set from construction on, so the screen stays on while the stream is loading too.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void onError() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void onStopped() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Like onError, this gives the window its normal sleep timeout back.
     */
    void release() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
