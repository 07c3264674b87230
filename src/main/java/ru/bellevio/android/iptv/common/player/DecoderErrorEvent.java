package ru.bellevio.android.iptv.common.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * The activity that hosts an engine's video: it makes surfaces, shows subtitles and the volume,
 * and hears when playback starts.
 */
public interface DecoderErrorEvent {

    /**
     * Adds a surface; ready gets the SurfaceView once it exists. Returns the surface's id.
     */
    int addSurface(SurfaceHolder.Callback callback, Consumer ready);

    /**
     * surfaceId is the value addSurface returned; the callback given there is passed again here.
     */
    void detachSurface(int surfaceId, SurfaceHolder.Callback callback);

    SurfaceView getSubtitlesSurface();

    TextView getSubtitlesTextView();

    /**
     * Used by the service's previous and next commands to play the neighbouring channel.
     */
    Listener getVideoController();

    void showVolume(int volume);

    void onStartPlayback();

    /**
     * The controller that plays what the host asks for.
     */
    interface Listener {
        void playOrRequest(StreamItem streamItem);

        boolean isOverlayDisabled();

        void enterPip();
    }
}
