package ru.bellevio.android.iptv.common.reporting;

import android.util.Log;

/**
 * Reports errors that the app recovers from; they go to the log under the caller's tag.
 */
public class ErrorReporter {
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    private ErrorReporter() {
    }

    public void report(String tag, Throwable e) {
        // Logged at warning level with its stack trace, since the app carries on.
        Log.w(tag, e.getMessage(), e);
    }
}
