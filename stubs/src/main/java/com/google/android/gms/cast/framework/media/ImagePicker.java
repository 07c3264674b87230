/*
 * Stand-in for Google Play services' Cast framework (not served here): picks the image of the media
 * for the Cast UI.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

public abstract class ImagePicker {
    public abstract WebImage onPickImage(MediaMetadata mediaMetadata, ImageHints imageHints);
}
