/*
 * Stand-in for LibVLC (not rebuilt here): the player's video output, the views it would draw the
 * picture and the subtitles on. The stand-in decodes nothing, so it draws nothing.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void setSubtitlesView(SurfaceView view);

    void attachViews();

    void detachViews();

    void setWindowSize(int width, int height);
}
