package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides whether the warning about a connection other than Wi-Fi is worth showing: once per
 * process at most, and not on a network that is not metered.
 */
public class ConnectionChecker {
    private static final AtomicBoolean warned = new AtomicBoolean();

    private final ConnectivityManager connectivity;

    public ConnectionChecker(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The first call that lets the warning through counts as the warning shown.
     */
    public boolean isWarningSuppressed() {
        // When the active network is not metered, the answer is true and the one warning is not
        // used up.
        if (connectivity != null && connectivity.getActiveNetworkInfo() != null
                && !connectivity.isActiveNetworkMetered()) {
            return true;
        }
        // Only the first caller in the process, across all instances, flips the flag and gets
        // false; every later call returns true.
        return !warned.compareAndSet(false, true);
    }
}
