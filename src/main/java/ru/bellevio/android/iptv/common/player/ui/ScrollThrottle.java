package ru.bellevio.android.iptv.common.player.ui;

/**
 * Minimum time, in milliseconds, between two volume steps of a mouse wheel.
 */
public final class ScrollThrottle {

    /**
     * Not final, so any caller can change it while the app runs.
     */
    public static int interval = 100;

    private ScrollThrottle() {
    }
}
