package ru.bellevio.android.iptv.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * State that lasts for one playlist load: logo addresses that failed to load are not asked for
 * again until the next load, which may bring new ones.
 */
public class LoadState {
    /**
     * Synchronized, so threads that add and check at the same time do not corrupt the set; a check
     * followed by an add is still two separate steps.
     */
    private static final Set<String> failedLogos = Collections.synchronizedSet(new HashSet<>());

    public static void reset() {
        failedLogos.clear();
    }

    public static boolean isFailedLogo(String url) {
        return failedLogos.contains(url);
    }

    public static void setFailedLogo(String url) {
        failedLogos.add(url);
    }
}
