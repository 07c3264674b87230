package ru.bellevio.android.iptv.common.analytics;

import android.util.Log;

/**
 * Records the screens the user opens. No analytics service is reached: each screen path goes to
 * the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Created eagerly, so getInstance needs no lock and never returns null.
     */
    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void trackScreen(String path) {
        Log.i(TAG, "screen " + path);
    }
}
