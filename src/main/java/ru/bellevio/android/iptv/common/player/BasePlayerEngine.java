package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.PlayerEvents;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.scheduler.DelayedTaskScheduler;
import ru.bellevio.android.iptv.common.player.scheduler.ProgressSource;
import ru.bellevio.android.iptv.common.util.result.PlaybackResult;

/**
 * An engine that plays the service's current item: its events, delayed tasks, results, and the
 * UI-thread calls it makes on the activity that hosts the video surfaces.
 */
public abstract class BasePlayerEngine {

    /**
     * IDLE means nothing is open; volume keys then go to the system.
     */
    public enum State { IDLE, LOADING, PLAYING, PAUSED }

    /**
     * A text to show the user, such as the name of the track just chosen.
     */
    public static class Message {
        private final String text;

        public Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The decoder an engine is asked to use.
     */
    public static class CodecConfig {
        public final PlayerSettings.CodecMode mode;

        public CodecConfig(PlayerSettings.CodecMode mode) {
            this.mode = mode;
        }
    }

    /**
     * Track names, with the index of the selected one or -1.
     */
    public static class TrackList {
        public final List<String> items;
        /**
         * Index into items, or -1 when none is selected; callers overwrite it to choose a track.
         */
        public int selected;

        public TrackList() {
            // Empty, with nothing selected.
            this(new ArrayList<>(), -1);
        }

        public TrackList(List<String> items, int selected) {
            this.items = items;
            this.selected = selected;
        }
    }

    protected final PlaybackService service;
    protected final Context context;
    protected final PlaybackResult.Factory resultFactory = new PlaybackResult.Factory();
    private final PlayerEvents events = new PlayerEvents();
    private final DelayedTaskScheduler scheduler = new DelayedTaskScheduler(this);
    /**
     * Bound to the main looper, so posted actions run on the UI thread whichever thread the engine
     * posts from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected BasePlayerEngine(PlaybackService service) {
        this.service = service;
        // The service serves as the context, so system services come from it and live as long as
        // it does.
        this.context = service;
    }

    protected PlayerEvents getEvents() {
        return events;
    }

    /**
     * Tells the listeners that the stream plays: its length, outputs and picture.
     */
    protected void notifyPlaying() {
        // Listeners get length, outputs and picture before Playing, so one reacting to Playing has
        // already seen them.
        events.notify(PlayerEvent.SeekableChanged);
        events.notify(PlayerEvent.LengthChanged);
        events.notify(PlayerEvent.AudioOutputAttached);
        events.notify(PlayerEvent.SubtitleOutputAttached);
        events.notify(PlayerEvent.VideoOutputSelected);
        events.notify(PlayerEvent.Playing);
        // Without a hosting activity no picture is shown, so VisualPlaying is not sent.
        if (!service.isVisualDisabled()) {
            events.notify(PlayerEvent.VisualPlaying);
        }
    }

    public DelayedTaskScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Runs the action on the UI thread against the activity hosting the surfaces; dropped when no
     * activity is attached.
     */
    protected void post(Consumer<DecoderErrorEvent> action) {
        handler.post(() -> {
            // The host is read when the action runs, not when it is posted, so an activity that
            // left in between is skipped.
            DecoderErrorEvent host = service.getSurfaceHost();
            if (host != null)
                action.accept(host);
        });
    }

    protected AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    protected void stopInternal() {
        // Pending delayed tasks are cancelled first, so none of them fires against the next
        // stream.
        scheduler.cancelAll();
        // An empty callback: unlike stop(), this does not tell the service that playback stopped.
        stop(() -> { });
    }

    public void stop() {
        // The service then updates its state and notification.
        stop(service::onPlaybackStopped);
    }

    /**
     * Drops what the last stream left behind (pending tasks, the open player) before another one.
     */
    public void reset() {
        stopInternal();
    }

    public void retry() {
        service.onRestart();
    }

    public boolean isPlaying() {
        return getState() == State.PLAYING;
    }

    public void resume() {
        play();
    }

    public long getPosition() {
        return getProgressSource().getPosition();
    }

    /**
     * Volume keys go to the engine while it plays something; otherwise the system handles them.
     */
    public boolean isVolumeHandled() {
        // Any state but IDLE, so loading and paused count too.
        return getState() != State.IDLE;
    }

    protected abstract ProgressSource getProgressSource();

    public abstract void start(PlayerStartParams startParams);

    public abstract void stop(@NonNull Runnable callback);

    public abstract void stopPlayback();

    public abstract void release();

    public abstract void attachSurface();

    public abstract void detachSurface();

    public abstract void detachVideo();

    public abstract void onVisualEvent(DecoderErrorEvent host);

    public abstract void onStart();

    protected abstract void play();

    protected abstract void pause();

    protected abstract void seek(long ms);

    public abstract void setScale(float scale);

    public abstract void setAspectRatio(PlayerSettings.AspectRatio mode);

    public abstract void setCodec(CodecConfig config);

    public abstract PlayerSettings.CodecMode getCodecMode();

    public abstract PlaybackResult selectAudioTrack(int deselectIndex, int selectIndex);

    public abstract PlaybackResult selectSubtitlesTrack(int deselectIndex, int selectIndex);

    public abstract PlaybackResult getAudioTracks();

    public abstract PlaybackResult getSubtitlesTracks();

    @NonNull
    public abstract State getState();

    public abstract void volumeUp();

    public abstract void volumeDown();

    public abstract boolean adjustVolume(float delta);
}
