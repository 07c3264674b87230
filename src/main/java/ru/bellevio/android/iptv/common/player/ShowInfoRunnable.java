/*
 * Carries a text to the activity's showInfo, so it can be posted as a Runnable and shown over the
 * picture later.
 */
package ru.bellevio.android.iptv.common.player;

/**
 * Shows a short text over the picture.
 */
class ShowInfoRunnable implements Runnable {

    private final VideoActivity activity;
    private final String text;

    ShowInfoRunnable(VideoActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        activity.showInfo(text);
    }
}
