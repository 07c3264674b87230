/*
 * Stand-in for the Google Play services helper (not served here) that the category list calls:
 * null-safe equality.
 */
package com.google.android.gms.common.internal;

public final class Objects {

    private Objects() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
