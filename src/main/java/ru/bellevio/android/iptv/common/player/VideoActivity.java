/*
 * Runs the full-screen video player screen: it turns channel requests into playback on a shared
 * PlaybackService, hosts the video surfaces the player asks for, and shows spinner, info, volume,
 * error and casting overlays over them. Lifecycle callbacks each reach the service through
 * PlaybackServiceLocator, and the playbackService field is assigned from those callbacks, so code
 * that reads it assumes the service has already been delivered. Player events arrive in
 * onPlayerEvent and drive the overlays through a main-looper handler whose delayed messages show
 * the spinner, hide the info text or clear the error title. Touch, key and mouse input is split
 * between the swipe controller, the player's own volume handling and the media controller
 * fragment, while picture-in-picture and Chromecast sessions switch the orientation, the overlays
 * and how the screen finishes.
 */
package ru.bellevio.android.iptv.common.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ViewStubCompat;
import androidx.core.util.Consumer;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

import free.shams.tv.R;

import java.net.URISyntaxException;
import java.util.Collections;

import np.NPSecureUtils;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.catchup.CatchupResolver;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.chromecast.CastSessionListener;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.loader.ChannelOpener;
import ru.bellevio.android.iptv.common.player.actions.ChannelSwitchAction;
import ru.bellevio.android.iptv.common.player.actions.SettingsAction;
import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.events.PlayerState;
import ru.bellevio.android.iptv.common.player.interceptors.SpecialUriHandler;
import ru.bellevio.android.iptv.common.player.interceptors.StreamInterceptor;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.libvlc.RendererDiscovery;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.playback.UrlSchemes;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.player.platform.ControlsMode;
import ru.bellevio.android.iptv.common.player.platform.PlatformFeatures;
import ru.bellevio.android.iptv.common.player.ui.ScrollThrottle;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;
import ru.bellevio.android.iptv.common.reporting.ErrorReporter;
import ru.bellevio.android.iptv.common.ui.ChannelLogoLoader;
import ru.bellevio.android.iptv.common.ui.ChannelSink;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.DeviceUtils;
import ru.bellevio.android.iptv.common.util.EventBus;
import ru.bellevio.android.iptv.common.util.InetReceiver;
import ru.bellevio.android.iptv.common.util.LocaleUtils;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * Serves as the PinCodeHost, decoder-error source and listener, channel-switch listener, player
 * event listener and touch callback at once, so several of the getters below simply return this
 * activity or fixed values.
 */
public class VideoActivity extends AppCompatActivity implements PinCodeHost, DecoderErrorEvent, ChannelSwitchAction.Listener, DecoderErrorEvent.Listener, PlayerEventListener, TouchHandler.Callback {
    private static final String TAG = VideoActivity.class.getSimpleName();

    /**
     * Visibility value with no system UI flags set.
     */
    public static final int DEFAULT_FLAGS = View.SYSTEM_UI_FLAG_VISIBLE;

    /**
     * Dialog bookkeeping bound to this activity's fragment manager and forwarded pause and resume
     * from onPause and onResume.
     */
    private final DialogsLifecycle dialogs = new DialogsLifecycle(getSupportFragmentManager());

    /**
     * Error path run on the UI thread after a failed special URI or an EncounteredError event; it
     * picks one of three recoveries depending on whether an archive is playing and on the cast
     * state.
     */
    private class PlaybackErrorRunnable implements Runnable {
        @Override
        public void run() {
            // A failed archive stream falls back to the live stream of the current program,
            // choosing the cast variant when a Chromecast is connected.
            if (CatchupResolver.isArchive(playbackService)) {
                playbackService.getPlayer().reset();
                VideoActivity.showErrorResource(VideoActivity.this, R.string.error_playing_archive_to_live);
                boolean casting = ChromecastService.getInstance(VideoActivity.this).isConnected();
                TvgProgram program = (TvgProgram) AppContainer.getInstance().getCurrentProgram().getValue();
                if (program != null) {
                    StreamItem item = program.getStreamItem(casting);
                    playbackService.play(item, false, null);
                }
            } else {
                PlaybackService service = playbackService;
                // A LibVLC player with a connected Chromecast but no renderer found cannot reach
                // the device, so the session is dropped and the device name is reported instead of
                // a playback error.
                if (service != null
                        && (service.getPlayer() instanceof LibVlcPlayer)
                        && chromecastService.isConnected()
                        && RendererDiscovery.getInstance().getRenderer() == null) {
                    String chromecastDeviceName = chromecastService.getDeviceName();
                    chromecastService.disconnect(true);
                    // Spaces become narrow no-break spaces so a name such as Living Room TV stays
                    // on one line inside the message; a missing name uses a fixed placeholder
                    // built the same way.
                    String name = chromecastDeviceName != null ? chromecastDeviceName.replace(' ', '\u202F') : "Unknown\u202FDevice";
                    showErrorMessage(VideoActivity.this, String.format(getString(R.string.error_connecting_device), name));
                } else {
                    // Any other failure shows the generic error, stops the player and leaves the
                    // controls up so the user can choose another channel.
                    showErrorResource(VideoActivity.this, R.string.error_playing_channel);

                    if (playbackService != null) {
                        playbackService.getPlayer().stop();
                    }

                    mediaController.showControls();
                }
            }
        }
    }

    /**
     * Hides the error line and empties it; used by message 6 on the handler.
     */
    static void clearErrorTitle(VideoActivity activity) {
        activity.errorTitle.setVisibility(View.GONE);
        activity.errorTitle.setText("");
    }
    /**
     * Both error helpers set the text first and then show the overlay, which also hides the
     * spinner and the title.
     */
    static void showErrorResource(VideoActivity activity, int textId) {
        activity.errorTitle.setText(textId);
        activity.showErrorOverlay();
    }
    static void showErrorMessage(VideoActivity activity, String message) {
        activity.errorTitle.setText(message);
        activity.showErrorOverlay();
    }

    /**
     * Runs on the main looper, so overlay changes from delayed messages always touch views on the
     * UI thread; code 6 clears the error title, 5 hides the info text, 2 shows the spinner.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 6:
                    clearErrorTitle(VideoActivity.this);
                    break;
                case 5:
                    hideInfoOverlay();
                    break;
                case 2:
                    // Showing the spinner drops any stale error and hides INFO text under it, but
                    // leaves a volume bar visible.
                    clearPendingError();
                    progressContainer.setVisibility(View.VISIBLE);
                    if (overlayMode == OverlayMode.INFO)
                        infoOverlay.setVisibility(View.GONE);
                    break;
            }
            return true;
        }
    });

    /**
     * Keeps the cast overlay, screen orientation and options menu in step with Chromecast sessions
     * starting and ending.
     */
    private final SessionManagerListener<CastSession> castListener = new CastSessionListener() {
        @Override
        protected void onSessionStarted(CastSession session) {
            updateCastState(true);
            updateOrientation();
            VideoActivity.this.supportInvalidateOptionsMenu();
        }

        @Override
        protected void onSessionEnded() {
            updateCastState(false);
            updateOrientation();
            supportInvalidateOptionsMenu();
        }
    };

    /**
     * Registered on the app settings in onCreate and removed in onDestroy.
     */
    private final Observer settingsObserver = new SettingsObserver(this);

    /**
     * Set when picture-in-picture is left, so the next finish restarts the main task instead of
     * only closing this screen.
     */
    private boolean restartTask;

    protected enum OverlayMode { NONE, INFO, VERTICAL_BAR }
    /**
     * What the info overlay currently shows; it decides whether the overlay comes back when the
     * spinner hides and is reset by hideInfoOverlay.
     */
    private OverlayMode overlayMode = OverlayMode.NONE;

    private SurfaceView surfaceView;
    /**
     * Ready callback attached to the current surfaceView, kept so it can be removed from that
     * holder when the surface is replaced.
     */
    private SurfaceReadyCallback surfaceCallback;
    protected MediaControllerFragment mediaController;
    private TextView infoText;
    private TextView overlayTitle;
    private TextView errorTitle;
    private ProgressBar overlayProgress;
    private ImageView overlayBackgroundImage;
    private FrameLayout overlayBackground;
    private View infoOverlay;
    /**
     * Item the activity itself last started or received by intent; used as a fallback when the
     * service has no current item.
     */
    private StreamItem currentItem;
    private PlaybackControls playbackControls;
    private FrameLayout container;
    private FrameLayout surfacesFrame;
    private SwipeGestureController touchHandler;
    /**
     * Decor views beside the display cutouts, hidden while fullscreen on Android P and later.
     */
    private ControlsMode leftCutout;
    private ControlsMode rightCutout;
    private SurfaceView subtitlesSurface;
    private TextView subtitlesText;
    private View progressContainer;
    private ChromecastService chromecastService;
    private PlaybackService playbackService;

    /**
     * Backs the video settings actions posted on the EventBus; every call reads the service's
     * current item and does nothing, or returns a default, when there is none.
     */
    private final SettingsAction.Callback videoSettingsCallback = new SettingsAction.Callback() {
        @Override
        public int getScale() {
            StreamItem currentItem = playbackService.getCurrentItem();
            // Scale is a percentage, so 100 means unscaled and is reported when nothing is
            // playing.
            return currentItem == null ? 100 : currentItem.getChannel().getSettings().getScale();
        }

        @Override
        public void setScale(int scale) {
            StreamItem currentItem = playbackService.getCurrentItem();
            if (currentItem == null) return;
            ChannelInfo channel = currentItem.getChannel();
            PlayerSettings settings = channel.getSettings();
            // Only a changed value reaches the player and the database; for 150 the player gets
            // 1.5f and the channel row stores 150 under scale.
            if (scale != settings.getScale()) {
                settings.setScale(scale);
                playbackService.getPlayer().setScale((float) scale / 100);
                CategoryRepository categoryRepository = new CategoryRepository(VideoActivity.this);
                categoryRepository.updateChannelSetting(channel.getKey(), "scale", scale);
            }
        }

        @Override
        public PlayerSettings.AspectRatio getAspectRatio() {
            StreamItem currentItem = playbackService.getCurrentItem();
            return currentItem == null ? null : currentItem.getChannel().getSettings().getAspectRatio();
        }

        @Override
        public void setAspectRatio(@NonNull PlayerSettings.AspectRatio aspectRatio) {
            StreamItem currentItem = playbackService.getCurrentItem();
            if (currentItem == null) return;
            ChannelInfo channel = currentItem.getChannel();
            PlayerSettings settings = channel.getSettings();
            // A new aspect ratio first resets scale to 100, which itself persists only when the
            // scale was different, then applies and stores the ratio value.
            if (aspectRatio != settings.getAspectRatio()) {
                setScale(100);
                settings.setAspectRatio(aspectRatio);
                playbackService.getPlayer().setAspectRatio(aspectRatio);
                CategoryRepository categoryRepository = new CategoryRepository(VideoActivity.this);
                categoryRepository.updateChannelSetting(channel.getKey(), "aspect_ratio", aspectRatio.getValue());
            }
        }

        @Override
        @NonNull
        public AppPreferences.ClockMode getClockMode() {
            AppPreferences preferences = AppPreferences.get(VideoActivity.this);
            return preferences.getClockMode();
        }

        @Override
        public void setClockMode(@NonNull AppPreferences.ClockMode mode) {
            AppPreferences preferences = AppPreferences.get(VideoActivity.this);
            preferences.setClockMode(mode);
        }
    };

    /**
     * Called by InetReceiver on connectivity changes; only a player already in the Error state is
     * retried, and only when the network has come back.
     */
    private final Consumer<Boolean> networkConsumer = (connected) -> {
        if (playbackService.getStateHolder().getState() == PlayerState.Error && connected) {
            playbackService.getPlayer().retry();
        }
    };

    @Override
    public void playOrRequest(final StreamItem streamItem) {
        boolean done = false;
        if (UrlSchemes.isBlocked(streamItem)) {
            PlaybackService playbackService = VideoActivity.this.playbackService;
            if (playbackService != null) {
                playbackService.getPlayer().stop();
                playbackService.setCurrentItem(streamItem);
            }

            Runnable runnable = this::showContentBlocked;
            // The blocked message changes views, so it runs on the UI thread even when this method
            // is called from elsewhere.
            runOnUiThread(new ActivityRunnable(this, runnable));

            done = true;
        }

        if (done)
            return;

        if (AppContainer.getInstance().isPlaying(streamItem)) {
            mediaController.scheduleDelayedAction();
        } else {
            // The reset and play run once the service is available, not necessarily before this
            // method returns.
            PlaybackServiceLocator.withService(VideoActivity.this,
                    (service) -> {
                        service.resetPlayback();
                        playItem(streamItem);
                    });
        }
    }

    /**
     * Records the item as the last channel and the service's current item as the previous one
     * before switching, then chooses one of three routes by the URI.
     */
    private void playItem(StreamItem streamItem) {
        Uri streamUri = streamItem.getUri();
        final AppPreferences preferences = AppPreferences.get(this);
        preferences.setLastChannel(streamItem.getChannel());
        StreamItem currentItem = playbackService.getCurrentItem();
        if (currentItem != null) {
            final ChannelInfo channel = currentItem.getChannel();
            if (channel != null) {
                // Read before play replaces the current item; otherwise the previous channel would
                // equal the new one.
                preferences.setPreviousChannel(channel.getPlaylistId(), channel.getId());
            }
        }
        // Special URIs are opened by SpecialUriHandler; if it refuses, the spinner is hidden and
        // the usual error path runs.
        if (SpecialUriHandler.isSpecial(streamUri)) {
            if (!SpecialUriHandler.open(this, streamItem)) {
                toggleInfoOverlay(false, 0);

                runOnUiThread(new ActivityRunnable(this, new PlaybackErrorRunnable()));
            }
        } else if (StreamInterceptor.handle(this, streamItem)) {
            // The interceptor has taken over the item
        } else {
            hideInfoOverlay();

            mediaController.scheduleDelayedAction();

            this.currentItem = streamItem;
            // Ordinary streams are played through the service; the early return skips the shared
            // scheduleDelayedAction below, which this branch already called.
            playbackService.play(streamItem, true, null);
            return;
        }

        mediaController.scheduleDelayedAction();
    }

    /**
     * Shows the error line while hiding the spinner and the cast title, and cancels a pending
     * clear so the error stays until something else clears it.
     */
    private void showErrorOverlay() {
        this.errorTitle.setVisibility(View.VISIBLE);
        toggleInfoOverlay(false, 0);
        overlayTitle.setText("");
        overlayTitle.setVisibility(View.GONE);
        mediaController.showControls();
        handler.removeMessages(6);
    }

    /**
     * Leaves the error alone while a clear message is pending, so only errors with no scheduled
     * clear are dropped here.
     */
    private void clearPendingError() {
        if (!handler.hasMessages(6)) {
            errorTitle.setVisibility(View.GONE);
            errorTitle.setText("");
        }
    }

    /**
     * For show, a positive delay restarts the pending message 2, while a zero delay keeps one that
     * is already queued; for example, Buffering with 500 ms reposts it, Opening with 0 does not
     * delay an existing one. Hide cancels any pending show and hides the spinner.
     */
    private void toggleInfoOverlay(boolean show, int delay) {
        if (show) {
            if (delay > 0) {
                handler.removeMessages(2);
            }

            if (!handler.hasMessages(2)) {
                handler.sendEmptyMessageDelayed(2, delay);
            }
        } else {
            handler.removeMessages(2);
            Runnable runnable = () -> {
                progressContainer.setVisibility(View.GONE);
                // Info text that was set while the spinner covered it comes back once the spinner
                // goes.
                if (overlayMode != OverlayMode.NONE)
                    infoOverlay.setVisibility(View.VISIBLE);
            };
            runOnUiThread(new ActivityRunnable(this, runnable));
        }
    }

    private void updateOrientation() {
        // While casting the phone's orientation is left free; otherwise the saved preference
        // applies, where LANDSCAPE and SENSOR set the request and other values leave it
        // unchanged.
        if (chromecastService.isConnected()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            switch (AppPreferences.get(this).getOrientation()) {
                case LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case SENSOR:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Info text disappears after 1000 ms at 36 text size.
     */
    void showInfo(String info) {
        showOverlayText(info, 1000, 36, OverlayMode.INFO);
    }

    // Surface

    @Override
    public int addSurface(SurfaceHolder.Callback callback, Consumer ready) {
        // Create surface
        final SurfaceView surface = new SurfaceView(this);
        // Forwards surfaceCreated to the caller's consumer with this surface, so the player starts
        // drawing only once the surface exists.
        SurfaceReadyCallback readyCallback = new SurfaceReadyCallback(ready, surface);
        surface.getHolder().addCallback(readyCallback);

        if (callback != null) {
            surface.getHolder().addCallback(callback);
        }

        // Replace surface in UI thread
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        surface.setFocusable(false);
        surface.setLayoutParams(params);
        // Keeps the screen awake while this surface is shown.
        surface.getHolder().setKeepScreenOn(true);

        runOnUiThread(new ActivityRunnable(this, () -> {
            // Index 0 puts the new surface under the views already in the frame, so overlays stay
            // on top.
            surfacesFrame.addView(surface, 0);
            replaceSurface(surfaceView, surfaceCallback, callback,
                    surface, readyCallback);
        }));

        // Ids are hash codes, which detachSurface compares against the current surface.
        return surface.hashCode();
    }

    @Override
    public void detachSurface(int surfaceId, SurfaceHolder.Callback callback) {
        SurfaceView old = surfaceView;

        // Only the current surface can be detached; an id from an older surface is ignored.
        if (old != null && old.hashCode() == surfaceId) {
            replaceSurface(old, surfaceCallback, callback, null, null);
        }
    }

    /**
     * Swaps the current surface and its ready callback; with no old surface the fields are set at
     * once, otherwise the old holder loses both callbacks immediately and the old view is removed
     * on the UI thread.
     */
    private void replaceSurface(final SurfaceView oldSurface,
                                final SurfaceReadyCallback oldCallback,
                                final SurfaceHolder.Callback holderCallback,
                                final SurfaceView surfaceView, final SurfaceReadyCallback readyCallback) {
        // The first surface has nothing to remove.
        if (oldSurface == null) {
            this.surfaceView = surfaceView;
            this.surfaceCallback = readyCallback;
            return;
        }

        SurfaceHolder oldHolder = oldSurface.getHolder();
        // Callbacks are removed before the view goes, so the player and the ready consumer are not
        // told about the old surface being destroyed.
        oldHolder.removeCallback(holderCallback);
        oldHolder.removeCallback(oldCallback);

        Runnable switchSurface = () -> {
            surfacesFrame.removeView(oldSurface);
            this.surfaceView = surfaceView;
            this.surfaceCallback = readyCallback;
        };

        runOnUiThread(new ActivityRunnable(this, switchSurface));
    }

    // Overlays

    public void setFullscreen(boolean fullscreen) {
        boolean supportsLayoutFlags = PlatformFeatures.SUPPORTS_JELLY_BEAN_MR2;
        int visibility;
        int navigationFlags;
        if (supportsLayoutFlags) {
            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        } else {
            // Without JELLY_BEAN_MR2 support no layout flags are used, and the navigation flags
            // are dropped when the final value is built.
            visibility = 0;
            navigationFlags = 0;
        }
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Fullscreen dims and hides the navigation bar, adds immersive mode on KitKat and
            // later, and hides the status bar where layout flags are supported.
            navigationFlags = navigationFlags | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (PlatformFeatures.SUPPORTS_KITKAT) {
                visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            if (supportsLayoutFlags) {
                visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Example: fullscreen on a newer device combines layout stable, layout fullscreen, layout
        // hide navigation, low profile, hide navigation, immersive and fullscreen.
        int flags = PlatformFeatures.SUPPORTS_JELLY_BEAN_MR2 ? visibility | navigationFlags : visibility;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            leftCutout.setVisible(!fullscreen);
            rightCutout.setVisible(!fullscreen);
        }
    }

    /**
     * Shown through the same error overlay, so it hides the spinner and brings up the controls.
     */
    public void showContentBlocked() {
        this.errorTitle.setText(R.string.content_blocked);
        showErrorOverlay();
    }

    public final void hideInfoOverlay() {
        // The mode is cleared even when the spinner has already hidden the overlay, so the spinner
        // going away does not bring it back. The fade guards against the stub never having been
        // inflated, and is skipped when nothing is shown.
        overlayMode = OverlayMode.NONE;
        if (infoOverlay != null && infoOverlay.getVisibility() == View.VISIBLE) {
            infoOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            infoOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * The overlay update runs on the UI thread because player events may arrive on other threads.
     */
    public void showBufferingOverlay() {
        BufferingOverlayRunnable runnable = new BufferingOverlayRunnable(this);
        runOnUiThread(new ActivityRunnable(this, runnable));
    }

    /**
     * Volume up to 100 fills only the secondary bar; above 100 the secondary bar is full and the
     * primary shows the boost, so 130 gives progress 30 and secondary 100, while 80 gives progress
     * 0 and secondary 80.
     */
    public void showVolumeInfo(String text, int volume) {
        showOverlayText(text, 2000, 36, OverlayMode.VERTICAL_BAR);
        // If volume is amplification, the secondary progress needs to be 100. Otherwise, it is
        // simply the volume.
        if (volume <= 100) {
            overlayProgress.setProgress(0);
            overlayProgress.setSecondaryProgress(volume);
        } else {
            overlayProgress.setProgress(volume - 100);
            overlayProgress.setSecondaryProgress(100);
        }
        overlayProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows text in the info overlay, inflating its stub on first use, and schedules message 5 to
     * hide it after hide milliseconds when hide is positive.
     */
    protected void showOverlayText(String text, int hide, int textSize, OverlayMode overlayMode) {
        // infoText stays null until the stub is inflated, so it marks whether the overlay views
        // exist.
        if (infoText == null) {
            ViewStubCompat stub = findViewById(R.id.player_info_stub);
            stub.inflate();
            infoText = findViewById(R.id.player_overlay_textinfo);
            infoOverlay = findViewById(R.id.player_overlay_info);
            overlayProgress = findViewById(R.id.progress_overlay);
        }

        // INFO text stays hidden while the spinner is visible and appears when the spinner goes; a
        // volume bar shows immediately.
        if (progressContainer.getVisibility() != View.VISIBLE
                || overlayMode != OverlayMode.INFO) {
            infoOverlay.setVisibility(View.VISIBLE);
        }

        overlayProgress.setVisibility(View.GONE);

        infoText.setTextSize(textSize);
        infoText.setText(text);

        this.overlayMode = overlayMode;

        // Any earlier hide is cancelled, so the latest text gets its full time; a hide of 0 or
        // less keeps the text until something else hides it.
        handler.removeMessages(5);
        if (hide > 0) {
            handler.sendEmptyMessageDelayed(5, hide);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's locale before anything reads resources.
        super.attachBaseContext(LocaleUtils.applyLocale(base, base.getResources().getConfiguration()));
    }

    @Override
    public void onPositionSaved(long streamId, int position, String url, boolean seekable) {
        // Forwards the saved position to the channel list of the current playlist.
        mediaController.getChannelsFragment().setTvgSelection(getPlaylistId(), streamId, position, url);
    }

    /**
     * The schedule of a channel opens beside the channel list, as on a saved position.
     */
    @Override
    public void showChannelEpg(long channelId, int number, String name, String epgId) {
        // The channel number is passed as the position and the EPG id as the url.
        onPositionSaved(channelId, number, epgId, false);
    }

    @Override
    public void onMetadataChanged(long streamId, String metadata) {
        // No-op
    }

    @Override
    public boolean isTvMode() {
        return false;
    }

    @Override
    public long getChannelId() {
        // The service's current item wins; the activity's own item is the fallback, and -1 means
        // neither exists.
        PlaybackService service = playbackService;
        StreamItem streamItem;
        if (service == null || (streamItem = service.getCurrentItem()) == null) {
            streamItem = currentItem;
        }

        return streamItem != null ? streamItem.getChannel().getId() : -1;
    }

    // Lifecycle

    @Override
    protected void onDestroy() {
        // On Android O_MR1 and later the orientation request is released before the activity goes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        playbackControls.release();

        mediaController.resetControls();
        AppContainer.getInstance().getSettings().removeObserver(settingsObserver);

        // Playback teardown is left to DestroyConsumer, which runs once the service is available.
        PlaybackServiceLocator.withService(this, new DestroyConsumer(VideoActivity.this));

        EventBus.unregister(this, videoSettingsCallback);
        EventBus.unregister(this, touchHandler);

        // Pending spinner and info-hide messages are dropped so they cannot touch views after
        // destroy.
        handler.removeMessages(2);
        handler.removeMessages(5);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pause handling is delegated to PausePlaybackConsumer once the service is reached.
        PlaybackServiceLocator.withService(this,
                new PausePlaybackConsumer(this));

        dialogs.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Plays the activity's item at most once per intent: the playOnStart extra defaults to
        // true and is set false after playing, but is removed whenever that item is not the one
        // playing, so a later resume plays it again.
        PlaybackServiceLocator.withService(this,
                service -> {
                    StreamItem stream = currentItem;
                    if (stream != null) {

                        Intent intent = getIntent();
                        if (!AppContainer.getInstance().isPlaying(stream)) {
                            intent.removeExtra("playOnStart");
                        }

                        if (intent.getBooleanExtra("playOnStart", true)) {
                            intent.putExtra("playOnStart", false);

                            playItem(stream);
                            mediaController.showControls();
                        }
                    }

                    // Tells the service about the resume whether or not anything was played.
                    service.onActivityResumed(this);
                });

        dialogs.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This is where playbackService is first assigned on a normal start, and network watching
        // begins only once the service is known, since networkConsumer reads it.
        PlaybackServiceLocator.withService(this,
                service -> {
                    playbackService = service;
                    playbackService.onActivityStarted(VideoActivity.this);

                    InetReceiver.register(this, networkConsumer);
                });

        // Cast listener is added here and removed in onStop, so sessions are followed only while
        // visible.
        ChromecastService.getInstance(this).addListener(castListener, true);
    }

    @Override
    protected void onStop() {
        ChromecastService.getInstance(this).removeListener(castListener);

        PlaybackServiceLocator.withService(this,
                new StopPlaybackConsumer(this));

        // Matches the registration made in onStart.
        InetReceiver.unregister(networkConsumer);
        super.onStop();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        StreamItem item = StreamItem.fromIntent(newIntent, this);
        item = UrlSchemes.resolve(item);
        currentItem = item;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Refreshes the service reference, which onResume and playItem use next.
        PlaybackServiceLocator.withService(this,
                (service) -> playbackService = service);
    }

    @Override
    public boolean isOverlayDisabled() {
        return false;
    }

    /**
     * Only refreshes the play or pause action while already in picture-in-picture, on Android O
     * and later.
     */
    private void updatePictureInPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode()) {
            setPictureInPictureParams(buildPictureInPictureParams());
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPiP, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPiP, newConfig);

        // Leaving picture-in-picture marks the task for a restart on finish; entering it refreshes
        // the action.
        if (!inPiP) {
            restartTask = true;
        } else {
            updatePictureInPicture();
        }

        PlaybackServiceLocator.withService(this,
                (service) -> {
                    playbackService = service;
                    service.onPictureInPictureChanged(inPiP, this);
                });
    }

    @Override
    public boolean isInPictureInPictureMode() {
        // Before Android N there is no picture-in-picture, so this always reports false there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && super.isInPictureInPictureMode();
    }

    @Override
    public void finish() {
        // After picture-in-picture, or when this screen is the task root, finishing on Android N
        // and later removes the task and starts the main activity in a fresh task; older versions
        // finish normally.
        if (restartTask || isTaskRoot()) {
            // Cleared first so the restart happens only once.
            restartTask = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                finishAndRemoveTask();
                Class mainActivity = ((IptvApplication) getApplication()).getMainActivityClass();
                startActivity(Intent.makeRestartActivityTask(new ComponentName(this, mainActivity)));
            } else {
                super.finish();
            }
        } else {
            super.finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Pair<Boolean, Boolean> flags = mediaController.getVisibilityFlags();
        // Swipe gestures are offered the touch first; an unhandled lift toggles the controls.
        if (touchHandler.handleTouch(ev, flags.first, flags.second)) {
            return true;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            return mediaController.toggleControls();
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // When the player handles volume itself, volume keys are consumed on both down and
                // up but only a down changes the volume; otherwise they fall through to the
                // controller and the system.
                if (playbackService != null && playbackService.getPlayer().isVolumeHandled()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        playbackService.getPlayer().volumeUp();
                    }
                    return true;
                }
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (playbackService != null && playbackService.getPlayer().isVolumeHandled()) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        playbackService.getPlayer().volumeDown();
                    }
                    return true;
                }
        }

        // Other keys go to the media controller before the default handling.
        if (mediaController.dispatchKeyEvent(event))
            return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean casting = touchHandler.isCasting();
        boolean handled = false;
        // Mouse wheel scrolling changes volume only when not casting; a negative vertical axis
        // lowers it.
        if (!casting && (event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0
                && event.getAction() == MotionEvent.ACTION_SCROLL) {
            PlaybackService service = PlaybackServiceLocator.getService();
            if (service != null) {
                BasePlayerEngine engine = service.getPlayer();
                if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                    int interval = ScrollThrottle.interval;
                    System.currentTimeMillis();
                    engine.volumeDown();
                } else {
                    int interval = ScrollThrottle.interval;
                    System.currentTimeMillis();
                    engine.volumeUp();
                }
                System.currentTimeMillis();
            }
            // Every pointer scroll is reported as handled, even when no service is available.
            handled = true;
        }
        return handled;
    }

    // Menu

    public boolean onAudioMenuItem(MenuItem item) {
        BasePlayerEngine engine = playbackService.getPlayer();
        StreamItem stream = engine.service.getCurrentItem();
        (stream == null ?
                engine.resultFactory.get(null) :
                engine.getAudioTracks().map(AudioTracksMapper.INSTANCE).chain(AudioTracksFilter.INSTANCE)
                        .filter(new AudioTrackChooser(engine)).then(new AudioTrackSwitcher(engine, stream)))
                .map(TrackMessageMapper.INSTANCE)
                .then(message -> showInfo(((BasePlayerEngine.Message) message).getText()));
        // Controls stay up after the switch, and the menu item is always reported as handled.
        mediaController.showControls();
        return true;
    }

    /**
     * Stores the flag for the service's current item, or the activity's own item when the service
     * has none; nothing is stored when neither exists.
     */
    public void persistChannelFlag(boolean vlc) {
        PlaybackService service = playbackService;
        StreamItem streamItem;
        if (service == null || (streamItem = service.getCurrentItem()) == null) {
            streamItem = currentItem;
        }

        if (streamItem != null) {
            ChannelInfo channel = streamItem.getChannel();
            CategoryRepository repository = new CategoryRepository(this);
            repository.setChannelFlag(channel.getName(), channel.getKey(), vlc);
        }
    }

    /**
     * Same chain as the audio menu, applied to subtitle tracks.
     */
    public boolean onSubtitleMenuItem(MenuItem item) {
        BasePlayerEngine engine = playbackService.getPlayer();
        StreamItem stream = engine.service.getCurrentItem();
        (stream == null ?
                engine.resultFactory.get(null) :
                engine.getSubtitlesTracks().map(SubtitleTracksMapper.INSTANCE).chain(SubtitleTracksFilter.INSTANCE)
                        .filter(new SubtitleTrackChooser(engine)).chain(new SubtitleTrackSwitcher(engine, stream)))
                .map(TrackMessageMapper.INSTANCE)
                .then(message -> showInfo(((BasePlayerEngine.Message) message).getText()));

        mediaController.showControls();
        return true;
    }

    /**
     * Ignored while finishing; otherwise applies the codec mode, stores a channel flag that is
     * true only for HARDWARE_PLUS and SOFTWARE, and opens the track dialog for that mode.
     */
    public void onCodecSelected(PlayerSettings.CodecMode codecMode) {
        if (!isFinishing()) {
            playbackService.setCodecMode(codecMode);
            persistChannelFlag(codecMode == PlayerSettings.CodecMode.HARDWARE_PLUS
                    || codecMode == PlayerSettings.CodecMode.SOFTWARE);
            Runnable runnable = new TrackDialogRunnable(this, codecMode);
            runOnUiThread(new ActivityRunnable(this, runnable));
            mediaController.showControls();
        }
    }

    public void showTrackDialog(final PlayerSettings.CodecMode type) {
        TrackDialogRunnable dialogRunnable = new TrackDialogRunnable(this, type);
        runOnUiThread(new ActivityRunnable(VideoActivity.this, dialogRunnable));
    }

    /**
     * Called once the service is delivered in onCreate: registers this activity as surface host
     * and event listener, wires the controller buttons, and schedules the spinner after 500 ms.
     */
    public void onPlaybackServiceReady(PlaybackService service) {
        playbackService = service;
        service.attachSurfaceHost(this);
        playbackService.addListener(this);

        mediaController.getControllerView().setListeners(view -> {
            StreamItem stream = playbackService.getCurrentItem();
            if (stream != null) {
                // Cycles through four aspect ratios: next % 4 keeps the value in 0 to 3, so
                // ordinal 3 wraps to 0.
                int next = stream.getChannel().getSettings().getAspectRatio().ordinal() + 1;
                PlayerSettings.AspectRatio aspectRatio = PlayerSettings.AspectRatio.fromValue(next % 4);
                videoSettingsCallback.setAspectRatio(aspectRatio);
                mediaController.showControls();
                String label = aspectRatio.getLabel(this);
                // The label is posted to the handler so it shows after the controls update.
                handler.post(new ShowInfoRunnable(this, label));
            }
        }, new AudioMenuListener(this), new PlayerCodecListener(this), new SubtitleMenuListener(this),
                view -> mediaController.attachScrollListener(),
                new PlayerFavoriteListener(mediaController));

        toggleInfoOverlay(true, 500);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A finishing activity may have views being torn down, so nothing is updated.
        if (isFinishing()) return;

        boolean inPip = isInPictureInPictureMode();
        // In picture-in-picture only the small progress view is visible; otherwise the large
        // progress and its text are.
        int pipProgressVisibility = inPip ? View.VISIBLE : View.GONE;
        int notPipProgressVisibility = inPip ? View.GONE : View.VISIBLE;

        container.findViewById(R.id.progress).setVisibility(notPipProgressVisibility);
        container.findViewById(R.id.progress_text).setVisibility(notPipProgressVisibility);
        container.findViewById(R.id.progress_small).setVisibility(pipProgressVisibility);

        if (touchHandler != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Screen sizes are passed as the long and short sides, so 1080 by 2340 gives 2340 and
            // 1080 in either orientation.
            SwipeGestureController.ScreenConfig config = new SwipeGestureController.ScreenConfig(dm,
                    Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels),
                    newConfig.orientation);
            touchHandler.setScreenConfig(config);
        }

        View infoOverlay = this.infoOverlay;
        // Relayout lets the info overlay fit the new configuration.
        if (infoOverlay != null)
            infoOverlay.requestLayout();
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onCreate(Bundle savedInstanceState) {

        NPSecureUtils.s(this);

        // The cast service must be set before updateOrientation, which reads it, and the
        // orientation is requested before super.onCreate.
        chromecastService = ChromecastService.getInstance(this);
        updateOrientation();

        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the media stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        SwipeGestureController.ScreenConfig config = new SwipeGestureController.ScreenConfig(dm,
                Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels),
                getResources().getConfiguration().orientation);
        // Built before the layout so it can be registered on the EventBus together with the
        // settings callback.
        touchHandler = new SwipeGestureController(this, this, config, PlatformFeatures.isRtlLayout());

        EventBus.register(this, SettingsAction.Callback.class, videoSettingsCallback);
        EventBus.register(this, SettingsAction.ScreenEvent.class, touchHandler);

        AppPreferences preferences = AppPreferences.get(this);
        float brightness = preferences.getBrightness();
        // A saved brightness is applied only when it differs from BRIGHTNESS_OVERRIDE_NONE, which
        // leaves the system brightness.
        if (Float.compare(brightness, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) != 0) {
            AppUtils.applyBrightness(this, brightness);
        }

        setContentView(R.layout.activity_video_player);

        playbackControls = new PlaybackControls(this);

        overlayTitle = findViewById(R.id.overlay_title);
        errorTitle = findViewById(R.id.error_title);
        overlayBackgroundImage = findViewById(R.id.overlay_background_image);
        overlayBackground = findViewById(R.id.overlay_background);
        container = findViewById(R.id.container);
        surfacesFrame = findViewById(R.id.surfaces_frame);
        // The controller fragment is looked up after setContentView and before the service
        // callback, which uses it.
        mediaController = (MediaControllerFragment) getSupportFragmentManager().findFragmentById(R.id.player_ui_container);

        subtitlesSurface = findViewById(R.id.subtitles_surface);
        // Subtitle surface is drawn above the video surfaces and made translucent so the video
        // shows through.
        subtitlesSurface.setZOrderMediaOverlay(true);
        subtitlesSurface.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        subtitlesText = findViewById(R.id.subtitles_text);

        progressContainer = findViewById(R.id.progress_container);

        AppContainer.getInstance().getSettings().observe(settingsObserver);

        // onPlaybackServiceReady runs once the service is available, possibly after onCreate
        // returns.
        PlaybackServiceLocator.withService(this,
                service -> VideoActivity.this.onPlaybackServiceReady(service));

        // Treats the launch intent like a new one, so currentItem is set from it before onResume.
        onNewIntent(getIntent());

        FrameLayout leftDecor = container.findViewById(R.id.left_cutout_decor);
        FrameLayout rightDecor = container.findViewById(R.id.right_cutout_decor);
        leftCutout = ControlsMode.of(leftDecor);
        rightCutout = ControlsMode.of(rightDecor);
        // Cutout decor views are sized from window insets.
        ViewCompat.setOnApplyWindowInsetsListener(container, new WindowInsetsListener(leftDecor, rightDecor));
    }

    @Override
    public void onStartPlayback() {
        // Spinner appears only if playback has not progressed within 500 ms.
        toggleInfoOverlay(true, 500);
    }

    @Override
    public SurfaceView getSubtitlesSurface() {
        // A hidden subtitle surface is reported as absent.
        return subtitlesSurface.getVisibility() != View.GONE ? subtitlesSurface : null;
    }

    @Override
    public TextView getSubtitlesTextView() {
        return subtitlesText;
    }

    @Override
    public void openChannel(int number, Consumer consumer) {
        // Opens the channel by number across all groups of the current playlist, and keeps the
        // controls visible meanwhile.
        ChannelOpener.open(this, this, getPlaylistId(), number, ChannelGroup.all(), 1,
                new ProgrammesLoadedConsumer(this, consumer));
        mediaController.keepControlsVisible();
    }

    /**
     * Hands its surface to the consumer once the surface is created; size changes and destruction
     * are ignored.
     */
    private static class SurfaceReadyCallback implements SurfaceHolder.Callback {

        private final Consumer consumer;
        private final SurfaceView surface;

        SurfaceReadyCallback(Consumer consumer, SurfaceView surface) {
            this.consumer = consumer;
            this.surface = surface;
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            consumer.accept(surface);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {}
    }
    /**
     * Formats the volume as a percentage under the volume label and shows it on the UI thread.
     */
    public void showVolume(int volume) {
        String info = getString(R.string.volume) + "\n" + AppUtils.formatPercent(volume);

        Runnable runnable = () -> showVolumeInfo(info, volume);
        runOnUiThread(new ActivityRunnable(VideoActivity.this, runnable));
    }

    public void loadChannelLogo(PlaybackService service) {
        StreamItem streamItem = service.getCurrentItem();
        // Does nothing until the overlay image exists and the service has an item.
        if (overlayBackgroundImage != null && streamItem != null) {
            try {
                String logo = streamItem.getChannel().getLogo();
                if (logo != null) {
                    // Logo URLs are requested at size 480; a channel without a logo clears the
                    // image.
                    logo = ChannelSink.get(this).getLogoUrl(logo, 480);
                    ChannelLogoLoader.getImageLoader(this).load(logo).into(overlayBackgroundImage, null);
                } else {
                    overlayBackgroundImage.setImageDrawable(null);
                }
            } catch (URISyntaxException e) {
                overlayBackgroundImage.setImageDrawable(null);
                ErrorReporter.getInstance().report(TAG, e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private PictureInPictureParams buildPictureInPictureParams() {
        @DrawableRes
        int icon;
        PlaybackService.Command action;
        @StringRes
        int title;
        // Offers pause while playing and play otherwise, so the window always carries a single
        // action for the opposite state.
        if (playbackService.getPlayer().isPlaying()) {
            icon = R.drawable.cast_ic_notification_pause;
            action = PlaybackService.Command.PAUSE;
            title = R.string.cast_pause;
        } else {
            icon = R.drawable.cast_ic_notification_play;
            action = PlaybackService.Command.PLAY;
            title = R.string.cast_play;
        }
        // Title doubles as the content description.
        RemoteAction remoteAction = buildRemoteAction(icon, title, title, action);
        return new PictureInPictureParams.Builder()
                        .setActions(Collections.singletonList(remoteAction))
                        .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private RemoteAction buildRemoteAction(
            @DrawableRes int icon,
            @StringRes int title,
            @StringRes int description,
            PlaybackService.Command action) {
        // The action is delivered to PlaybackService as an intent whose action is the command
        // name.
        Intent intent = new Intent(playbackService, PlaybackService.class);
        intent.setAction(action.name());
        // Request code 1 and the same component are used for both commands, so the pending intent
        // is matched and reused by its intent equality rules, with the intent's action telling
        // play and pause apart.
        PendingIntent pendingIntent = PendingIntent.getService(playbackService, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        Resources resources = getResources();
        Icon actionIcon = Icon.createWithResource(this, icon);
        String actionTitle = resources.getString(title);
        String actionDescription = resources.getString(description);
        return new RemoteAction(actionIcon, actionTitle, actionDescription, pendingIntent);
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        // Opening hides pending errors and refreshes the cast overlay, Stopped and Paused hide the
        // spinner and refresh PiP, Buffering shows it after 500 ms, EncounteredError runs the error
        // path, Playing is treated as stopped, and the last four show the buffering overlay.
        switch (event) {
            case Opening:
                toggleInfoOverlay(true, 0);
                clearPendingError();
                // Cast state is refreshed on the UI thread because it changes views.
                runOnUiThread(() -> updateCastState(chromecastService.isConnected()));
                break;
            case Stopped:
                toggleInfoOverlay(false, 0);
                // Overlay reset runs on the UI thread through ResetOverlayRunnable.
                ResetOverlayRunnable resetRunnable = new ResetOverlayRunnable(this);
                runOnUiThread(new ActivityRunnable(this, resetRunnable));
                updatePictureInPicture();
                break;
            case Paused:
                toggleInfoOverlay(false, 0);
                updatePictureInPicture();
                break;
            case Buffering:
                toggleInfoOverlay(true, 500);
                break;
            case EncounteredError:
                toggleInfoOverlay(false, 0);
                runOnUiThread(new ActivityRunnable(this, new PlaybackErrorRunnable()));
                // Playback controls hear about the error after the error path has been queued.
                playbackControls.onError();
                break;
            case Playing:
                clearPendingError();
                playbackControls.onStopped();
                updatePictureInPicture();
                toggleInfoOverlay(false, 0);
                updatePictureInPicture();
                break;
            case VisualStarted:
                // First frame drops any info text before the buffering overlay is refreshed.
                hideInfoOverlay();
                showBufferingOverlay();
                break;
            case VisualPlaying:
            case LengthChanged:
            case SeekableChanged:
                showBufferingOverlay();
                break;
            default:
                break;
        }
    }

    /**
     * While casting, the title names the device, the channel logo fills the background and the
     * buffering overlay is refreshed; otherwise the logo, background and title are cleared.
     */
    public void updateCastState(boolean casting) {
        if (casting) {
            String castingDevice = chromecastService.getDeviceName();
            overlayTitle.setText(String.format(getString(R.string.cast_translation_in_progress),
                    castingDevice != null ? castingDevice.replace(' ', '\u202F') : "Unknown\u202FDevice"));
            PlaybackServiceLocator.withService(this,
                    this::loadChannelLogo);
            overlayTitle.setVisibility(View.VISIBLE);
            overlayBackground.setVisibility(View.VISIBLE);
            showBufferingOverlay();
        } else {
            overlayBackgroundImage.setImageDrawable(null);
            overlayBackground.setVisibility(View.GONE);
            overlayTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public DecoderErrorEvent.Listener getVideoController() {
        // The activity is its own decoder error listener.
        return this;
    }

    @Nullable
    @Override
    public AdapterSource.Listener getSelectionHandler() {
        // No selection handler is provided here.
        return null;
    }

    @Override
    public DialogsLifecycle getDialogs() {
        return dialogs;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Entering picture-in-picture on leaving is driven by the background play preference.
        if ("pip".equals(AppPreferences.get(this).getBackgroundPlayType()))
            enterPip();
    }

    @Override
    public void enterPip() {
        // Requires device support and a lifecycle state of at least STARTED; Android O and later
        // pass the play or pause action, Android N uses the plain call, older versions do nothing.
        if (DeviceUtils.isPipSupported(this) && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        enterPictureInPictureMode(buildPictureInPictureParams());
                    } else {
                        enterPictureInPictureMode();
                    }
                    mediaController.tryHideControls();
                    mediaController.detachScrollListenerIfIdle();
                } catch (Exception e) {
                    if (!isFinishing()) {
                        Toast.makeText(this, R.string.pip_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
}
