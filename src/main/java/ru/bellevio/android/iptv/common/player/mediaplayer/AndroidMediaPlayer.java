/*
 * Wraps the platform MediaPlayer as a player engine, opening HTTP stream URIs through a local HTTP
 * server service and other URIs directly. start() waits for a SurfaceView when video is shown:
 * attachSurface registers the surface callbacks, and surfaceCreated opens the stream. openContent
 * builds a fresh MediaPlayer, wires the listeners and prepares it asynchronously. The prepared
 * listener, the surface callbacks and startPlayer share the state field, so playback begins only
 * once the player is ready. Info and error callbacks become PlayerEvents and error-callback runs,
 * and also confirm or fail pending audio-track switches; tracks, volume and progress are read live
 * from the player.
 */
package ru.bellevio.android.iptv.common.player.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.util.Consumer;

import free.shams.tv.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lib.core.text.util.TextChecks;

import ru.bellevio.android.iptv.common.catchup.CatchupResolver;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.BasePlayerEngine;
import ru.bellevio.android.iptv.common.player.DecoderErrorEvent;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.PlayerEvents;
import ru.bellevio.android.iptv.common.player.events.PlayerStatus;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.playback.UrlSchemes;
import ru.bellevio.android.iptv.common.player.scheduler.ProgressSource;
import ru.bellevio.android.iptv.common.player.scheduler.ProgressSourceDefaults;
import ru.bellevio.android.iptv.common.player.scheduler.ScheduledTask;
import ru.bellevio.android.iptv.common.reporting.ErrorReporter;
import ru.bellevio.android.iptv.common.service.http.HttpPlaybackHandler;
import ru.bellevio.android.iptv.common.service.http.HttpServerRegistry;
import ru.bellevio.android.iptv.common.service.http.HttpServerService;
import ru.bellevio.android.iptv.common.util.LocaleUtils;
import ru.bellevio.android.iptv.common.util.result.PlaybackResult;

/**
 * The constructor registers with HttpServerRegistry, and release() unregisters, so each engine's
 * registration lasts from construction until release().
 */
public class AndroidMediaPlayer extends BasePlayerEngine implements HttpPlaybackHandler {

    private static final String TAG = AndroidMediaPlayer.class.getSimpleName();

    /**
     * Null whenever the player has been released; openContent replaces it with a new instance on
     * every open, and isReady() checks it before any call into it.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Zero until the first player is created; after that the same id is applied to every new
     * player, so reopened streams keep one audio session.
     */
    private int audioSessionId;
    /**
     * Set by the surface-ready callback in attachSurface, and cleared by start(), detachSurface()
     * and surfaceDestroyed; openContent needs it whenever visual output is enabled.
     */
    private SurfaceView surfaceView;

    final VideoOutput videoOutput;
    private TextView subtitleView;

    /**
     * Together with mediaPlayer this decides isReady(); releasePlayer always resets it to IDLE, so
     * callers that need ERROR set it after releasing.
     */
    private PlayerState state = PlayerState.IDLE;
    /**
     * Handle returned by DecoderErrorEvent.addSurface and handed back when the surface is
     * detached.
     */
    int registrationId;

    private final PlayerGuard guard = new PlayerGuard();

    /**
     * Starts playback at once only if the state was still PREPARING when preparation finished;
     * otherwise it just records PREPARED, and the surface callbacks can start the player later.
     */
    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    traceState("OnPreparedListener.onPrepared");
                    boolean wasPreparing = state == PlayerState.PREPARING;
                    state = PlayerState.PREPARED;
                    // Pushes the video size to the output before playback starts, so the view is
                    // laid out for the real frame size.
                    videoOutput.onVideoSizeChanged(mp, mp.getVideoWidth(),
                            mp.getVideoHeight());
                    // startPlayer's isReady() check passes now, because PREPARED is a ready state.
                    if (wasPreparing)
                        startPlayer();
                }
            };

    private Uri currentUri;

    /**
     * Run after a fatal error, once the player has been released.
     */
    private final Runnable errorCallback;

    public AndroidMediaPlayer(PlaybackService service, Runnable errorCallback) {
        super(service);
        traceState("create");
        this.errorCallback = errorCallback;
        videoOutput = new VideoOutput(this);
        HttpServerRegistry.register(this);
    }

    /**
     * A single callback instance is reused for every surface attachment; attachSurface refreshes
     * the start parameters it carries.
     */
    final SurfaceCallback surfaceCallback = new SurfaceCallback();

    /**
     * Marks the player COMPLETED so that seek() can restart it, then reports the end of the stream
     * followed by a stop.
     */
    private final MediaPlayer.OnCompletionListener completionListener =
            (MediaPlayer mp) -> {
                traceState("onPlaybackCompleted");
                AndroidMediaPlayer.this.state = PlayerState.COMPLETED;
                PlayerEvents events = getEvents();
                events.fire(PlayerEvent.EndReached);
                events.fire(PlayerEvent.Stopped);
            };

    private final AudioEventListener audioEventListener = new AudioEventListener();

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener=
            (mp, percent) -> { };

    private final VisualStartConsumer visualStartConsumer = new VisualStartConsumer();

    /**
     * Receives error and info callbacks from the current player and tracks an audio-track switch
     * that is waiting for confirmation; the pending fields are volatile so writes made on one
     * thread are seen by callbacks on another.
     */
    private class AudioEventListener implements MediaPlayer.OnErrorListener,
            MediaPlayer.OnInfoListener {

        private volatile Runnable pendingSelection;
        private volatile String pendingTrackName;

        /**
         * Position in the getTrackInfo array of a track whose selection threw, or -1 for none;
         * start() resets it, and selectTrack skips this track.
         */
        private int badTrack = -1;

        private boolean hasPendingAudioSelection() {
            return pendingSelection != null;
        }

        /**
         * Releases without posting an ErrorEvent and asks the service to restart playback instead
         * of reporting the error.
         */
        private void restartAfterTrackError() {
            releasePlayer(false);
            service.onRestart();
        }

        private void showSelectAudioTrackFailed() {
            traceState("selectAudioTrackFailed");
            pendingSelection = null;
            // The failure message is formatted with the pending track name before that name is
            // cleared.
            String message = context.getResources().getString(
                    R.string.select_audio_track_failed,
                    pendingTrackName);
            pendingTrackName = null;
            // The toast is skipped when the context is an Activity that is already finishing.
            if (!(context instanceof Activity) || !((Activity)context).isFinishing()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Clears the pending state before running the success callback, so a later error is not
         * also treated as a failed switch.
         */
        public void onAudioTrackSelected(BasePlayerEngine ignored) {
            traceState("selectAudioTrackSucceeded");
            Runnable r = pendingSelection;
            if (r != null) {
                pendingSelection = null;
                pendingTrackName = null;
                r.run();
            }
        }

        void selectAudioTrack(String trackName, Runnable onSuccess) {
            traceState("selectAudioTrackStarted");
            // The pending selection is confirmed once video rendering starts again
            // and counted as failed if an error arrives first.
            getScheduler()
                    .cancel(ScheduledTask.FINISH_SELECT_AUDIO_TRACK);
            pendingTrackName = trackName;
            pendingSelection = onSuccess;
        }

        void setBadTrack(int badTrack) {
            this.badTrack = badTrack;
        }

        @Override
        public boolean onError(MediaPlayer mp, final int what, int extra) {
            traceState("ErrorListener.onError " + what);
            // A failed pending audio-track switch shows its toast and restarts; the error is then
            // handled and not reported.
            if (hasPendingAudioSelection()) {
                showSelectAudioTrackFailed();
                restartAfterTrackError();
                return true;
            }
            // A track failed to be selected: restart instead of reporting an error.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && badTrack != -1) {
                restartAfterTrackError();
            } else {
                // Posts an ErrorEvent while releasing; ERROR must be set afterwards because
                // releasePlayer leaves the state at IDLE.
                releasePlayer(true);
                state = PlayerState.ERROR;
                errorCallback.run();
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            traceState("OnInfoListener.onInfo " + what);
            switch (what) {
                // A missing video picture is ignored in audio-only mode; otherwise it is handled
                // like a fatal error.
                case MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING:
                    if (service.isVisualDisabled())
                        break;
                    releasePlayer(true);
                    errorCallback.run();
                    break;
                case MediaPlayer.MEDIA_INFO_AUDIO_NOT_PLAYING:
                    if (hasPendingAudioSelection()) {
                        showSelectAudioTrackFailed();
                        restartAfterTrackError();
                        break;
                    }
                    releasePlayer(true);
                    errorCallback.run();
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    getEvents().fire(PlayerEvent.Buffering);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    getEvents().fire(PlayerEvent.VisualPlaying);
                    break;
                // When a switch is pending, confirmation comes 5000 ms after rendering resumes; an
                // error or an audio-not-playing report before then takes the failure branch
                // instead.
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    if (hasPendingAudioSelection()) {
                        traceState("scheduleSelectAudioTrackSucceeded");
                        getScheduler()
                                .schedule(ScheduledTask.FINISH_SELECT_AUDIO_TRACK,
                                        player -> onAudioTrackSelected(player), 5000L);
                    }
                    guard.onRenderingStarted(service.getCurrentItem());
                    visualStartConsumer.onVisualStarted();
                    break;
            }
            return true;
        }
    }

    /**
     * Polls every 500 ms through the scheduler until the playback position moves off zero, then
     * reports that the picture has started. An IllegalStateException from the player ends the
     * polling without rescheduling.
     */
    class VisualStartConsumer implements Consumer<BasePlayerEngine> {

        @Override
        public void accept(BasePlayerEngine player) {
            MediaPlayer mPlayer = mediaPlayer;
            if (mPlayer != null) {
                try {
                    if (mPlayer.getCurrentPosition() != 0) {
                        post(view -> onVisualStarted());
                    } else {
                        getScheduler()
                                .schedule(ScheduledTask.START_VIDEO_LISTENER,
                                        this,
                                        500L);
                    }
                } catch (IllegalStateException ignored) {}
            }
        }

        /**
         * VisualStarted is withheld while paused, but VisualPlaying is always fired; the poll is
         * cancelled so it cannot report twice.
         */
        void onVisualStarted() {
            PlayerEvents events = getEvents();
            if (events.getState() != PlayerStatus.Paused) {
                events.fire(PlayerEvent.VisualStarted);
            }
            events.fire(PlayerEvent.VisualPlaying);

            getScheduler().cancel(ScheduledTask.START_VIDEO_LISTENER);
        }
    }

    /**
     * Caches the last positive duration and position read from the player and returns -1 until one
     * is known. A failed read, or a reading of zero or below, leaves the cached value in place.
     */
    private class ProgressTracker implements ProgressSource {

        private long position = -1;
        private long duration = -1;

        @Override
        public boolean isSeekable() {
            return ProgressSourceDefaults.isSeekable(this);
        }

        /**
         * Called by openContent so that values from the previous stream are not reported for the
         * new one.
         */
        public void reset() {
            position = duration = -1;
        }

        @Override
        public long getDuration() {
            if (isReady()) {
                try {
                    int d = mediaPlayer.getDuration();
                    if (d > 0)
                        this.duration = d;
                } catch (Exception ignored) {
                }
            }
            return duration;
        }

        @Override
        public long getPosition() {
            if (isReady()) {
                try {
                    int p = mediaPlayer.getCurrentPosition();
                    if (p > 0)
                        this.position = p;
                } catch (Exception ignored) {
                }
            }
            return position;
        }
    }

    private final ProgressTracker progressTracker = new ProgressTracker();

    @Override
    protected ProgressSource getProgressSource() {
        return progressTracker;
    }

    /**
     * Does nothing when the service has no current item. Otherwise it clears the old surface and
     * bad-track marker and enters PREPARING; with video enabled the stream is opened later, from
     * surfaceCreated.
     */
    @Override
    public void start(final PlayerStartParams startParams) {
        final StreamItem si = service.getCurrentItem();
        if (si == null)
            return;
        traceState("start");

        surfaceView = null;
        audioEventListener.setBadTrack(-1);
        state = PlayerState.PREPARING;

        if (service.isVisualDisabled()) {
            startStream(si, startParams);
        } else {
            post(belleVio -> attachSurface(startParams, belleVio));
        }

        post(DecoderErrorEvent::onStartPlayback);
    }

    /**
     * HTTP URIs are handed to HttpServerService with the start parameters; onNewIntent later reads
     * the data URI and the same "startParams" extra. Other schemes open directly, and the
     * startPlayer call there usually does nothing, because prepareAsync leaves the state at
     * PREPARING and the prepared listener starts playback instead.
     */
    private void startStream(StreamItem si,
                             PlayerStartParams startParams) {

        if (UrlSchemes.isHttp(si.getUri().getScheme())) {
            Intent i = new Intent(service,
                    HttpServerService.class)
                    .setData(si.getUri())
                    .putExtra("startParams", startParams);
            service.startService(i);
        } else {
            traceState("openContent");
            openContent(si, startParams);
            startPlayer();
        }
    }

    /**
     * Releases without an error event and then runs the callback synchronously.
     */
    @Override
    public void stop(@NonNull Runnable callback) {
        traceState("stop");
        releasePlayer(false);
        callback.run();
    }

    /**
     * After the base stop logic runs, the service's current item is cleared, so later start() or
     * startPlayer() calls return early.
     */
    @Override
    public void stopPlayback() {
        traceState("stopPlayback");
        stopInternal();
        service.setCurrentItem(null);
    }

    /**
     * Releases the player, detaches the video output and unregisters from the HTTP server
     * registry.
     */
    @Override
    public void release() {
        traceState("release");
        releasePlayer(true);
        videoOutput.attach(null);
        HttpServerRegistry.unregister(this);
    }

    /**
     * Does nothing without a player; otherwise it reattaches with the service's current start
     * parameters.
     */
    @Override
    public void attachSurface() {

        if (mediaPlayer != null) {
            traceState("attachSurface");
            PlayerStartParams startParams = service.getStartParams();
            post(belleVio -> attachSurface(startParams, belleVio));
        }
    }

    @Override
    public void detachSurface() {
        if (mediaPlayer != null) {
            traceState("detachSurface");
            // Clears the display first so the player stops drawing into a surface that is being
            // removed, then removes the callback so later surface events cannot reopen the stream.
            mediaPlayer.setDisplay(null);
            if (surfaceView != null) {
                surfaceView.getHolder().removeCallback(surfaceCallback);
                post(e -> e.detachSurface(
                        registrationId,
                        surfaceCallback));
                surfaceView = null;
            }
        }
    }

    @Override
    public void detachVideo() {
        traceState("detachVideo");
        videoOutput.attach(null);
        if (subtitleView != null) {
            post(p -> {
                if (subtitleView != null) {
                    subtitleView.setText(null);
                    subtitleView.setVisibility(View.GONE);
                }
            });
            subtitleView = null;
        }
    }

    /**
     * Keeps the subtitle view, but openContent only installs the timed-text listener when a view
     * is already present at open time.
     */
    @Override
    public void onVisualEvent(DecoderErrorEvent event) {
        traceState("onVisualEvent");
        videoOutput.attach(event);
        subtitleView = event.getSubtitlesTextView();
        if (subtitleView != null)
            post(s -> {
                if (subtitleView != null)
                    subtitleView.setVisibility(View.VISIBLE);
            });
    }

    @Override
    public void onNewIntent(Intent intent) {
        traceState("onNewIntent");

        StreamItem si = service.getCurrentItem();
        if (si != null) {
            traceState("startPlayback");

            // The URI delivered here replaces the current item's URI while keeping its channel; a
            // missing URI is handled as an unknown player error.
            Uri uri = intent.getData();
            if (uri == null) {
                audioEventListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            }

            si = new StreamItem(uri, si.getChannel());

            service.setCurrentItem(si);
            openContent(si, (PlayerStartParams) intent.getParcelableExtra("startParams"));
            startPlayer();
        }
    }

    @Override
    public void onStart() {
        // do nothing
    }

    /**
     * Ignored unless the player is ready; the PLAYING state is set only after start() returns.
     */
    @Override
    protected void play() {
        traceState("play");
        if (isReady()) {
            mediaPlayer.start();
            state = PlayerState.PLAYING;
            notifyPlaying();
        }
    }

    void traceState(String method) {
        // Only reads the current state name; nothing is written out.
        state.name();
    }

    /**
     * Only a player that is actually playing is paused, so repeated pauses fire no extra events.
     */
    @Override
    protected void pause() {
        if (isReady() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            state = PlayerState.PAUSED;
            getEvents().notify(PlayerEvent.Paused);
        }
    }

    /**
     * The position is cut to int milliseconds; a completed player does not resume on its own, so
     * it is restarted and Playing is fired.
     */
    @Override
    protected void seek(long ms) {
        if (this.isReady()) {
            mediaPlayer.seekTo((int) ms);

            if (state == PlayerState.COMPLETED) {
                mediaPlayer.start();
                state = PlayerState.PLAYING;
                getEvents().fire(PlayerEvent.Playing);
            }
        }
    }

    /**
     * Synchronized with releasePlayer, so opening and releasing cannot interleave on the
     * mediaPlayer field. It asks music apps to pause, discards the old player, and builds a new
     * one with every listener attached before preparation starts.
     */
    private synchronized void openContent(StreamItem si, PlayerStartParams startParams) {
        traceState("openContentSync");
        Context context = this.context;

        context.sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", "pause"));
        releasePlayer(false);

        try
        {
            mediaPlayer = new MediaPlayer();
            state = PlayerState.PREPARING;
            // The first player's session id is stored; later players are given that same id.
            if (audioSessionId != 0)
                mediaPlayer.setAudioSessionId(audioSessionId);
            else
                audioSessionId = mediaPlayer.getAudioSessionId();
            mediaPlayer.setOnVideoSizeChangedListener(videoOutput);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(audioEventListener);
            mediaPlayer.setOnInfoListener(audioEventListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);

            if (subtitleView != null)
                mediaPlayer.setOnTimedTextListener((mp, text) -> {
                    if (subtitleView != null)
                        subtitleView.setText(text == null ? "" : text.getText());
                });

            // If surfaceView is still null here, the exception lands in the catch below and is
            // reported as an unknown error.
            if (!service.isVisualDisabled())
                mediaPlayer.setDisplay(surfaceView.getHolder());

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);

            // MediaChanged fires only when the URI differs from the last one prepared
            // successfully.
            if (prepareSource(si, context, startParams))
                getEvents().fire(PlayerEvent.MediaChanged);
            // A failed prepare has already released the player and reported the error.
            if (mediaPlayer == null)
                return;

            progressTracker.reset();

            getEvents().fire(PlayerEvent.Opening);

            // Starts polling for the first frame 500 ms after the open.
            getScheduler()
                    .schedule(ScheduledTask.START_VIDEO_LISTENER,
                            visualStartConsumer,
                            500L);

            // Runs the caller's callback from the start parameters, if one was given, once the
            // open has been issued.
            guard.notifyListener(startParams);
        }
        catch (Exception ex)
        {
            Log.w(TAG,"Unable to open content: " + si, ex);
            // onError below releases the player, which resets the state, and then sets ERROR
            // again.
            state = PlayerState.ERROR;
            audioEventListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Resolves catch-up playback from the start parameters and the Chromecast connection state,
     * sends the channel's User-Agent and optional Referer headers, and starts asynchronous
     * preparation. Returns whether the prepared URI changed. For example, with "A" as the last
     * URI, a failed "B" returns true and clears currentUri.
     */
    private boolean prepareSource(StreamItem si,
                                  Context context,
                                  PlayerStartParams startParams) {
        StreamItem item = CatchupResolver.resolve(
                si,
                startParams,
                ChromecastService.getInstance(context).isConnected());

        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", item.getChannel().getUserAgent());

        String referer = item.getChannel().getReferer();
        if (referer != null) {
            headers.put("Referer", referer);
        }

        Uri uri = item.getUri();
        boolean changed = !uri.equals(currentUri);

        try {
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setDataSource(context, uri, headers);
            mediaPlayer.prepareAsync();
            // Updated only after prepareAsync is accepted, so a failure never records the new URI.
            currentUri = uri;
        } catch (IOException e) {
            Log.w(TAG,"Unable to open content: " + item, e);
            state = PlayerState.ERROR;
            audioEventListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            // A failure counts as a change only if a URI had been prepared before.
            changed = currentUri != null;
            currentUri = null;
        }
        return changed;
    }

    private class PlayerGuard {

        /**
         * Runs the callback from the start parameters when both the parameters and the callback
         * are present.
         */
        void notifyListener(PlayerStartParams startParams) {
            if (startParams != null) {
                Runnable listener = startParams.callback;
                if (listener != null) {
                    listener.run();
                }
            }
        }

        void onRenderingStarted(StreamItem item) {
        }
    }

    /**
     * Called from the prepared listener, the surface callbacks, startStream and onNewIntent; only
     * a ready player acts. It starts playback, seeks to the item's start position, applies the
     * channel's saved audio and subtitle tracks, and announces the outputs.
     */
    private void startPlayer() {
        StreamItem si = service.getCurrentItem();
        if (si == null)
            return;
        traceState("startPlayer");

        if (isReady()) {
            traceState("actuallyStartPlayer");
            mediaPlayer.start();
            Long startTime = si.getStartPosition();
            if (startTime != null)
                mediaPlayer.seekTo((int) (long) startTime);
            state = PlayerState.PLAYING;

            PlayerSettings settings = si.getChannel().getSettings();
            int audioTrack = settings.getAudioTrack();
            // With no saved audio track, the first track whose name contains the locale's language
            // is chosen. For example, a German locale gives "deutsch" and "german", which matches
            // "track 2 - [german]" at index 1. An empty language name matches the first track,
            // since every string contains "".
            if (audioTrack == -1) {
                Locale locale = LocaleUtils.getPreferredLocale(context);
                if (locale == null) {
                    locale = Locale.getDefault();
                }

                String localeAudio = locale.getDisplayLanguage().toLowerCase();
                String englishAudio = locale.getDisplayLanguage(Locale.ENGLISH).toLowerCase();
                List<String> tracks = getAudioTrackList().items;
                for (int i = 0; i < tracks.size(); i++) {
                    String track = tracks.get(i).toLowerCase();
                    if (track.contains(localeAudio) || track.contains(englishAudio)) {
                        audioTrack = i;
                        break;
                    }
                }
            }
            if (audioTrack != -1) {
                // A deselect index of -1 matches no counter value, so only the selection is made.
                selectAudioTrack(-1, audioTrack);
            }

            int spuTrack = settings.getSubtitlesTrack();
            if (spuTrack != -1) {
                // Passing 0 lets selectSubtitlesTrack's decrement map the saved index, which
                // counts the "Disable" entry at 0, onto real track positions.
                selectSubtitlesTrack(0, spuTrack);
            }
            PlayerEvents events = getEvents();
            events.notify(PlayerEvent.SeekableChanged);
            events.notify(PlayerEvent.LengthChanged);
            events.notify(PlayerEvent.AudioOutputAttached);
            events.notify(PlayerEvent.SubtitleOutputAttached);
            events.notify(PlayerEvent.VideoOutputSelected);
            events.notify(PlayerEvent.Playing);

            service.onPlaybackStarted();
        }
    }

    /**
     * isReady() is true for PREPARED, PLAYING, PAUSED and COMPLETED.
     */
    enum PlayerState {
        ERROR,
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED
    }

    /**
     * Passed as the flags to setStreamVolume, which changes the volume without showing the system
     * UI.
     */
    public static final int NO_VALUE = 0;

    class SurfaceCallback implements SurfaceHolder.Callback {

        private PlayerStartParams startParams;

        SurfaceCallback() {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            traceState("surfaceChanged");
            // Starts a player that finished preparing but has not been started yet.
            if (state == PlayerState.PREPARED)
                startPlayer();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            traceState("surfaceCreated");
            // While preparing or prepared, a new surface reopens the stream from scratch through
            // startStream, falling back to the service's start parameters when none were stored. A
            // player that is already ready is just given the new display.
            if (state == PlayerState.PREPARED || state == PlayerState.PREPARING) {
                StreamItem si = service.getCurrentItem();
                if (si != null)
                    startStream(si, startParams != null ? startParams : service.getStartParams());
            } else if (isReady())
                mediaPlayer.setDisplay(surfaceView.getHolder());
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            traceState("surfaceDestroyed");
            // Only the reference is dropped; the player keeps its display until detachSurface or
            // release.
            surfaceView = null;
        }
    }

    @Override
    public void setScale(float scale) {
        videoOutput.setScale(scale);
    }

    @Override
    public void setAspectRatio(PlayerSettings.AspectRatio mode) {
       videoOutput.setAspectRatio(mode);
    }

    /**
     * Codec settings are ignored, and the codec mode is always reported as hardware.
     */
    @Override
    public void setCodec(BasePlayerEngine.CodecConfig config) {
        // do nothing
    }

    @Override
    public PlayerSettings.CodecMode getCodecMode() {
        return PlayerSettings.CodecMode.HARDWARE;
    }

    /**
     * Synchronized with openContent. With onError set, the ErrorEvent is posted before teardown,
     * and reset() runs before release(). Stopped fires only when a player existed, while the state
     * always ends at IDLE.
     */
    private synchronized void releasePlayer(boolean onError) {
        if (mediaPlayer != null) {

            traceState("releasePlayer");

            if (onError)
                post(new ErrorEvent(this));

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

            getEvents().notify(PlayerEvent.Stopped);
        }

        state = PlayerState.IDLE;
    }

    public void attachSurface(PlayerStartParams startParams,
                              DecoderErrorEvent event) {
        traceState("attachSurface");
        // Stored before the surface is added, so surfaceCreated can open the stream with these
        // parameters.
        surfaceCallback.startParams = startParams;
        registrationId = event.addSurface(surfaceCallback, surface -> {
            SurfaceView view = (SurfaceView)surface;
            videoOutput.setSurface(view);
            surfaceView = view;
        });
    }

    /**
     * Lists tracks of the given types, numbered from 1 among the matching tracks only. For
     * example, infos [video, audio, audio] give "Track 1 …" and "Track 2 …". No track is marked as
     * selected, and any exception yields an empty list.
     */
    @RequiresApi(api = 16)
    private TrackList getTracksOfTypes(Integer... types) {
        List<Integer> typesList = Arrays.asList(types);
        try {
            MediaPlayer.TrackInfo[] infos = mediaPlayer.getTrackInfo();
            List<String> items = new ArrayList<>(infos.length);
            int counter = 0;
            for (MediaPlayer.TrackInfo info: infos) {
                if (info != null && typesList.contains(info.getTrackType())) {
                    items.add(describeTrack(++counter, info));
                }
            }

            return new TrackList(items, -1);
        } catch (Exception e) {
            ErrorReporter.getInstance();
            return new TrackList();
        }
    }

    private TrackList getAudioTrackList() {
        if (!isReady())
            return new TrackList();
        else
            return getTracksOfTypes(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    }

    /**
     * Indices count only the tracks of the given types and are mapped back to positions in the
     * getTrackInfo array. For example, with [video, audio, audio], selectIndex 1 selects array
     * position 2. Returns the selected track's name, or null if nothing was selected.
     */
    private String selectTrack(int deselectIndex, int selectIndex, Integer... types) {
        if (!isReady())
            return null;
        List<Integer> typesList = Arrays.asList(types);
        String name = null;
        try {
            int counter = 0;
            MediaPlayer.TrackInfo[] infos = mediaPlayer.getTrackInfo();
            for (int i = 0; i < infos.length; i++) {
                if (typesList.contains(infos[i].getTrackType())) {
                    // When both indices are equal, only the deselection runs, because of the
                    // else-if.
                    if (counter == deselectIndex) {
                        try {
                            mediaPlayer.deselectTrack(i);
                        } catch (Throwable ignored) {
                        }
                    } else if (counter == selectIndex) {
                        if (audioEventListener.badTrack == i) {
                            Log.w(TAG, "Skipping bad track " + i);
                        } else
                            try {
                                mediaPlayer.selectTrack(i);
                                name = describeTrack(i, infos[i]);
                            } catch (Throwable e) {
                                // A track whose selection throws is marked bad, so later
                                // selections skip it and return null.
                                audioEventListener.setBadTrack(i);
                            }
                    }
                    counter ++;
                }
            }
        } catch (Exception e) {
            ErrorReporter.getInstance();
        }
        return name;
    }

    /**
     * A player still preparing, idle or in error refuses every playback, track and volume call.
     */
    private boolean isReady() {
        return mediaPlayer != null && state != PlayerState.ERROR &&
                state != PlayerState.IDLE && state != PlayerState.PREPARING;
    }

    @Override
    public PlaybackResult selectAudioTrack(int deselectIndex, int selectIndex) {
        final String trackName = selectTrack(deselectIndex, selectIndex, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        if (trackName == null) {
            return resultFactory.get(Boolean.FALSE);
        }
        // The result completes with TRUE only when the listener confirms the switch, 5000 ms after
        // rendering resumes; the completion callback is registered in the instance initializer.
        return new PlaybackResult(resultFactory, resultFactory.getDefault()) {
            {
                audioEventListener.selectAudioTrack(trackName, () -> complete(Boolean.TRUE));
            }
        };
    }

    @Override
    public PlaybackResult selectSubtitlesTrack(int deselectIndex, int selectIndex) {
        // Both indices come from a list with "Disable" at position 0, so shifting by one maps them
        // to real tracks. For example, select 0 becomes -1, which matches nothing and only
        // deselects.
        --selectIndex;
        --deselectIndex;

        String name;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Subtitle-type tracks are included only on Lollipop and later; earlier versions list
            // timed text only.
            name = selectTrack(deselectIndex, selectIndex, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        } else
            name = selectTrack(deselectIndex, selectIndex, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        // "Disable" selects nothing: it succeeds once the current track is deselected.
        if (name == null && selectIndex != -1) {
            return resultFactory.get(Boolean.FALSE);
        }
        // Choosing "Disable" also clears any subtitle text still shown.
        if (selectIndex == -1) {
            post(s -> { if (subtitleView != null) subtitleView.setText(""); });
        }
        return resultFactory.get(Boolean.TRUE);
    }

    @Override
    public PlaybackResult getAudioTracks() {
        return resultFactory.get(getAudioTrackList());
    }

    /**
     * A missing or "und" language is shown as English. For example, id 2 with "de" gives "Track 2
     * - [German]", and an empty display name leaves just "Track 2".
     */
    private String describeTrack(int id, MediaPlayer.TrackInfo info) {
        String lang = info.getLanguage();
        if (TextChecks.isEmpty(lang) || "und".equals(lang))
            lang = "eng";
        StringBuilder name = new StringBuilder();
        name.append("Track ");
        name.append(id);
        String langName = new Locale(lang).getDisplayLanguage(Locale.ENGLISH);
        if (!TextChecks.isEmpty(langName)) {
            name.append(" - [").append(langName);
            name.append(']');
        }
        return name.toString();
    }

    @Override
    public PlaybackResult getSubtitlesTracks() {
        if (!isReady())
            return resultFactory.get(new TrackList());
        TrackList tracks = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? getTracksOfTypes(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE,
                MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) :
                getTracksOfTypes(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        // "Disable" is added only when at least one subtitle track exists, which keeps the index
        // shift in selectSubtitlesTrack correct.
        if (tracks.items.size() > 0)
            tracks.items.add(0, "Disable");
        return resultFactory.get(tracks);
    }

    @Override
    @NonNull
    public State getState() {
        if (mediaPlayer == null)
            return State.IDLE;
        // Preparing counts as loading. PLAYING is reported only when the event state agrees, and
        // otherwise as LOADING. ERROR and COMPLETED report IDLE.
        switch (state) {
            case PREPARING:
            case PREPARED:
                return State.LOADING;
            case PLAYING:
                PlayerStatus status = getEvents().getState();
                return status == PlayerStatus.Playing || status == PlayerStatus.Showing
                        ? State.PLAYING : State.LOADING;
            case PAUSED:
                return State.PAUSED;
            default:
                return State.IDLE;
        }
    }

    @Override
    public void volumeUp() {
        AudioManager am = getAudioManager();
        if (am != null)
            adjustVolume(1/(float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void volumeDown() {
        AudioManager am = getAudioManager();
        if (am != null)
            adjustVolume(-1/(float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The delta is a fraction of the full range; the result is clamped to [0, max] and rounded.
     * For example, current 7, max 15 and delta 1/15 give 8. The volume finally read back is posted
     * as a percentage, and true is returned even when nothing changed.
     */
    @Override
    public boolean adjustVolume(float delta) {
        if (!isReady())
            return false;

        AudioManager am = getAudioManager();
        if (am == null)
            return false;

        int stream = AudioManager.STREAM_MUSIC;
        int max = am.getStreamMaxVolume(stream);
        float current = am.getStreamVolume(stream);
        int newVolume = Math.round(Math.min(
                Math.max(current + delta * max,
                        0f),
                max));
        if (newVolume != current) {
            try {
                am.setStreamVolume(stream, newVolume, NO_VALUE);
                // If the silent change did not take effect, it is retried with the system volume
                // UI shown.
                if (am.getStreamVolume(stream) != newVolume) {
                    am.setStreamVolume(stream, newVolume, AudioManager.FLAG_SHOW_UI);
                }
            } catch (SecurityException se) {
                // It's ok
            }

            // Reads the level back, since the system may have applied a different volume than the
            // one requested.
            newVolume = am.getStreamVolume(stream);
        }

        // Converts to a percentage; for example, 8 of 15 gives 53.
        int volume = Math.round(newVolume * 100f / max);
        post(new VolumeEvent(volume));
        return true;
    }
}
