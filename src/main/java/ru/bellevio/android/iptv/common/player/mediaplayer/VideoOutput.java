/*
 * Listens to the media player's video size and to the surface's layout. Each of these changes, and
 * each new scale or aspect ratio, calls update, which reads the size of the surface's parent
 * frame, computes a size with measure and sets it on the surface's layout params from the view's
 * queue. attach(null) drops the surface and its layout listener. Nothing is resized while there is
 * no surface, no parent view or a frame with a zero side.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import ru.bellevio.android.iptv.common.player.DecoderErrorEvent;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;

/**
 * Sizes the video surface inside its frame from the video's size, the channel's aspect ratio and
 * its zoom.
 */
class VideoOutput implements MediaPlayer.OnVideoSizeChangedListener, View.OnLayoutChangeListener {

    private final AndroidMediaPlayer player;
    private DecoderErrorEvent host;
    private SurfaceView surface;
    /**
     * Stays 0 until the player reports a size, and until then measure uses the frame's own ratio.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * 1 means no zoom; setScale replaces zero or negative values with 1.
     */
    private float scale = 1f;
    private PlayerSettings.AspectRatio aspectRatio = PlayerSettings.AspectRatio.BEST_FIT;

    VideoOutput(AndroidMediaPlayer player) {
        this.player = player;
    }

    void attach(DecoderErrorEvent host) {
        this.host = host;
        if (host == null)
            setSurface(null);
    }

    void setSurface(SurfaceView surface) {
        // The listener comes off the old surface, so that surface's layout changes no longer
        // resize anything.
        if (this.surface != null)
            this.surface.removeOnLayoutChangeListener(this);
        this.surface = surface;
        if (surface != null) {
            surface.addOnLayoutChangeListener(this);
            update();
        }
    }

    void setScale(float scale) {
        this.scale = scale > 0 ? scale : 1f;
        update();
    }

    void setAspectRatio(PlayerSettings.AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio != null ? aspectRatio : PlayerSettings.AspectRatio.BEST_FIT;
        update();
    }

    PlayerSettings.AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        update();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height counts, so moving the view without resizing it does not
        // call update.
        if (v.getParent() instanceof View && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop))
            update();
    }

    private void update() {
        SurfaceView view = surface;
        if (view == null || !(view.getParent() instanceof View))
            return;
        View frame = (View) view.getParent();
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        // A frame that has not been laid out yet has zero size, which would make the ratios
        // useless.
        if (frameWidth == 0 || frameHeight == 0)
            return;
        int[] size = measure(frameWidth, frameHeight);
        // Posted to the view's queue, so the new params are set after the current layout pass
        // rather than during it.
        view.post(() -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Equal sizes are left alone, so update does not request a layout that changes
            // nothing.
            if (params.width != size[0] || params.height != size[1]) {
                params.width = size[0];
                params.height = size[1];
                view.setLayoutParams(params);
            }
        });
    }

    /**
     * The surface size for a frame: the ratio's box fitted inside the frame (cropping fills it
     * instead), then zoomed.
     */
    int[] measure(int frameWidth, int frameHeight) {
        float ratio;
        switch (aspectRatio) {
            case SURFACE_16_9:
                ratio = 16f / 9f;
                break;
            case SURFACE_4_3:
                ratio = 4f / 3f;
                break;
            default:
                ratio = videoWidth > 0 && videoHeight > 0 ? (float) videoWidth / videoHeight
                        : (float) frameWidth / frameHeight;
                break;
        }
        float frameRatio = (float) frameWidth / frameHeight;
        // For a 1920×1080 frame (ratio 1.78) and a 4:3 video, fitting fills the height, giving
        // 1440×1080, while cropping fills the width, giving 1920×1440, taller than the frame; a
        // scale of 1.5 turns the fitted size into 2160×1620.
        boolean fitWidth = aspectRatio == PlayerSettings.AspectRatio.CROP ? ratio < frameRatio : ratio > frameRatio;
        float width = fitWidth ? frameWidth : frameHeight * ratio;
        float height = fitWidth ? frameWidth / ratio : frameHeight;
        return new int[] { Math.round(width * scale), Math.round(height * scale) };
    }
}
