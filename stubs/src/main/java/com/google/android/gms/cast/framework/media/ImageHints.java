/*
 * Stand-in for Google Play services' Cast framework (not served here): which Cast UI an image is
 * picked for.
 */
package com.google.android.gms.cast.framework.media;

public class ImageHints {
    private final int type;

    public ImageHints(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
