/*
 * Plays the service's current stream with LibVLC. start() picks the decoder from the channel
 * settings, resolves catch-up, builds a Media with the channel's headers and start time, sets the
 * renderer that RendererDiscovery gives, and plays. LibVLC's callbacks in onEvent move the state
 * field, which play, pause, seek, volume and the surface methods check before they act. Views
 * reach LibVLC through post(), which hands the host to a callback, and registrationId records the
 * host's surface so it is added once and detached once. One static LibVLC instance serves every
 * player and the renderer discoverers.
 */
package ru.bellevio.android.iptv.common.player.libvlc;


import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererItem;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.catchup.CatchupResolver;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.BasePlayerEngine;
import ru.bellevio.android.iptv.common.player.DecoderErrorEvent;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.PlayerEvents;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.scheduler.ProgressSource;
import ru.bellevio.android.iptv.common.player.scheduler.ProgressSourceDefaults;
import ru.bellevio.android.iptv.common.util.result.PlaybackResult;

/**
 * The LibVLC engine of the HW+ and SW codecs: LibVLC decodes the stream, with the hardware
 * decoder for HW+ and without it for SW, onto the host's surfaces, or sends it to the renderer of
 * the Cast session's device.
 */
public class LibVlcPlayer extends BasePlayerEngine implements MediaPlayer.EventListener {

    /**
     * Created lazily by getLibVlc and shared with RendererDiscovery, so every engine and
     * discoverer runs on the same LibVLC.
     */
    private static LibVLC libVlc;

    private final MediaPlayer mediaPlayer;
    /**
     * start only replaces this with HARDWARE_PLUS or SOFTWARE and keeps the last value for any
     * other mode the channel names, while setCodec stores whatever mode it is given.
     */
    private PlayerSettings.CodecMode codecMode = PlayerSettings.CodecMode.SOFTWARE;
    /**
     * Set by start, stop and release, and by LibVLC events in onEvent; while IDLE, play, pause,
     * seek, volume and surface attachment do nothing.
     */
    private State state = State.IDLE;
    /**
     * The host's id for the surface this engine added; 0 means none is registered, which
     * attachViews and detachSurface test.
     */
    private int registrationId;
    /**
     * Percent from 0 to 100, kept here because adjustVolume steps from this value and does not
     * read LibVLC's volume back.
     */
    private int volume = 100;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // LibVLC's video output must know the window size to scale the picture to the surface.
            mediaPlayer.getVLCVout().setWindowSize(width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The views come off LibVLC before the surface goes, so it stops drawing onto a
            // surface that no longer exists.
            mediaPlayer.getVLCVout().detachViews();
        }
    };

    private final ProgressSource progressSource = new ProgressSource() {
        @Override
        public boolean isSeekable() {
            return ProgressSourceDefaults.isSeekable(this);
        }

        @Override
        public long getDuration() {
            long length = mediaPlayer.getLength();
            // A length of 0 or less, as a stream without a known end gives, is reported as -1.
            return length > 0 ? length : -1;
        }

        @Override
        public long getPosition() {
            // Before a stream opens and after it ends, the position is -1 and not LibVLC's last
            // time.
            return state == State.IDLE ? -1 : mediaPlayer.getTime();
        }
    };

    public LibVlcPlayer(PlaybackService service) {
        super(service);
        // The player lives until release(), and this engine receives its events.
        mediaPlayer = new MediaPlayer(getLibVlc(service));
        mediaPlayer.setEventListener(this);
    }

    /**
     * The one LibVLC instance of the app, for the players and the renderer discoverers.
     */
    static synchronized LibVLC getLibVlc(Context context) {
        // Synchronized so two threads can't each create an instance; the application context keeps
        // the shared instance from holding an activity.
        if (libVlc == null)
            libVlc = new LibVLC(context.getApplicationContext(), new ArrayList<>());
        return libVlc;
    }

    @Override
    protected ProgressSource getProgressSource() {
        return progressSource;
    }

    @Override
    public void start(PlayerStartParams startParams) {
        StreamItem si = service.getCurrentItem();
        // With no current item there is nothing to open, and the state stays as it was.
        if (si == null)
            return;
        // A connected Cast session changes both the channel's decoder choice and the address
        // catch-up resolves to.
        boolean casting = ChromecastService.getInstance(context).isConnected();
        PlayerSettings.CodecMode mode = si.getChannel().getSettings().getCodec(casting);
        if (mode == PlayerSettings.CodecMode.HARDWARE_PLUS || mode == PlayerSettings.CodecMode.SOFTWARE)
            codecMode = mode;
        // The resolved item supplies the address and the channel headers, while the start position
        // still comes from the service's own item.
        StreamItem item = CatchupResolver.resolve(si, startParams, casting);
        Media media = new Media(getLibVlc(context), item.getUri());
        // The second argument false leaves hardware decoding unforced, so LibVLC may still fall
        // back to software for HW+.
        media.setHWDecoderEnabled(codecMode == PlayerSettings.CodecMode.HARDWARE_PLUS, false);
        if (item.getChannel().getUserAgent() != null)
            media.addOption(":http-user-agent=" + item.getChannel().getUserAgent());
        if (item.getChannel().getReferer() != null)
            media.addOption(":http-referrer=" + item.getChannel().getReferer());
        // The position is in milliseconds and LibVLC's option takes seconds: 90500 ms becomes
        // ":start-time=90", with the half second dropped by integer division.
        if (si.getStartPosition() != null)
            media.addOption(":start-time=" + si.getStartPosition() / 1000);
        mediaPlayer.setMedia(media);
        // LibVLC objects are reference-counted and the player keeps its own reference after
        // setMedia, so dropping this one does not stop playback.
        media.release();

        // While a Cast session is up, the stream goes to its device's renderer; without one the
        // device can't be reached.
        RendererItem renderer = RendererDiscovery.getInstance().getRenderer();
        // The media is already set but play is never called, and the state keeps its previous
        // value.
        if (casting && renderer == null) {
            getEvents().fire(PlayerEvent.EncounteredError);
            return;
        }
        state = State.LOADING;
        // A null renderer sends the stream to this device.
        mediaPlayer.setRenderer(renderer);
        // With visuals disabled on the service no surface is attached, and LibVLC plays without
        // one.
        if (!service.isVisualDisabled())
            post(this::attachViews);
        mediaPlayer.play();
        if (startParams != null && startParams.callback != null)
            startParams.callback.run();
        // Posted after the views, so the host hears of the start once the attach request has gone
        // out.
        post(DecoderErrorEvent::onStartPlayback);
    }

    /**
     * LibVLC takes a renderer when the media opens: the stream opens again for the one now found,
     * or on this device when it is gone.
     */
    void onRendererChanged() {
        // Only a stream that is loading, playing or paused opens again; an idle player stays
        // stopped when a renderer comes or goes.
        if (state != State.IDLE)
            start(service.getStartParams());
    }

    private void attachViews(DecoderErrorEvent host) {
        // Already registered: adding again would give the host a second surface for the same
        // engine.
        if (registrationId != 0)
            return;
        // The callback runs once the host has a surface; the video and subtitle views must be set
        // before attachViews starts LibVLC's output on them.
        registrationId = host.addSurface(surfaceCallback, surface -> {
            mediaPlayer.getVLCVout().setVideoView((SurfaceView) surface);
            if (host.getSubtitlesSurface() != null)
                mediaPlayer.getVLCVout().setSubtitlesView(host.getSubtitlesSurface());
            mediaPlayer.getVLCVout().attachViews();
        });
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        PlayerEvents events = getEvents();
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                state = State.LOADING;
                events.fire(PlayerEvent.Opening);
                break;
            case MediaPlayer.Event.Buffering:
                // Buffering under 100 % shows as buffering, and a full buffer is reported as the
                // picture playing.
                events.fire(event.getBuffering() < 100f ? PlayerEvent.Buffering : PlayerEvent.VisualPlaying);
                break;
            case MediaPlayer.Event.Playing:
                // Only the first Playing after opening (state LOADING) restores the saved tracks,
                // so resuming from a pause keeps what the user picked meanwhile.
                boolean opened = state == State.LOADING;
                state = State.PLAYING;
                if (opened)
                    selectSavedTracks();
                notifyPlaying();
                service.onPlaybackStarted();
                break;
            case MediaPlayer.Event.Paused:
                state = State.PAUSED;
                events.notify(PlayerEvent.Paused);
                break;
            case MediaPlayer.Event.EndReached:
                state = State.IDLE;
                events.fire(PlayerEvent.EndReached);
                break;
            case MediaPlayer.Event.Stopped:
                state = State.IDLE;
                events.notify(PlayerEvent.Stopped);
                break;
            case MediaPlayer.Event.EncounteredError:
                state = State.IDLE;
                events.fire(PlayerEvent.EncounteredError);
                break;
        }
    }

    /**
     * The channel's audio and subtitle tracks, once the stream is open.
     */
    private void selectSavedTracks() {
        // With no current item the settings are null and no track is selected.
        PlayerSettings settings = service.getCurrentItem() != null ? service.getCurrentItem().getChannel().getSettings() : null;
        if (settings != null && settings.getAudioTrack() != -1)
            selectAudioTrack(-1, settings.getAudioTrack());
        if (settings != null && settings.getSubtitlesTrack() != -1)
            selectSubtitlesTrack(0, settings.getSubtitlesTrack());
    }

    @Override
    public void stop(@NonNull Runnable callback) {
        // The state turns IDLE at once, without waiting for the Stopped event, and the callback
        // runs before this returns.
        mediaPlayer.stop();
        state = State.IDLE;
        callback.run();
    }

    @Override
    public void stopPlayback() {
        stopInternal();
        // Clearing the current item makes a later start return without playing until a new item is
        // set.
        service.setCurrentItem(null);
    }

    @Override
    public void release() {
        // The views come off before the player is freed, and the player can't be used again
        // afterwards.
        mediaPlayer.getVLCVout().detachViews();
        mediaPlayer.release();
        state = State.IDLE;
    }

    @Override
    public void attachSurface() {
        // Nothing attaches while idle, because start posts the attach itself.
        if (state != State.IDLE)
            post(this::attachViews);
    }

    @Override
    public void detachSurface() {
        // The id is cleared before posting, so a later attachSurface can register a new surface
        // while the host detaches the old one.
        if (registrationId != 0) {
            mediaPlayer.getVLCVout().detachViews();
            int id = registrationId;
            registrationId = 0;
            post(host -> host.detachSurface(id, surfaceCallback));
        }
    }

    @Override
    public void detachVideo() {
        // Stops LibVLC drawing but leaves the host's surface registered.
        mediaPlayer.getVLCVout().detachViews();
    }

    @Override
    public void onVisualEvent(DecoderErrorEvent event) {
    }

    @Override
    public void onStart() {
    }

    @Override
    protected void play() {
        // Only a paused stream resumes, so a play during loading or playing is not sent again.
        if (state == State.PAUSED)
            mediaPlayer.play();
    }

    @Override
    protected void pause() {
        // Only a playing stream pauses, so loading or an already paused stream is left alone.
        if (state == State.PLAYING)
            mediaPlayer.pause();
    }

    @Override
    protected void seek(long ms) {
        // The time goes to LibVLC in milliseconds, and an idle player ignores it.
        if (state != State.IDLE)
            mediaPlayer.setTime(ms);
    }

    /**
     * LibVLC fits the picture to the window at scale 0; any other scale zooms it.
     */
    @Override
    public void setScale(float scale) {
        // Scale 1 becomes 0, which fits the picture to the window, and 1.5 zooms it to 150 %.
        mediaPlayer.setScale(scale == 1f ? 0 : scale);
    }

    @Override
    public void setAspectRatio(PlayerSettings.AspectRatio mode) {
        // A null mode counts as best fit; best fit, crop and any other mode clear the forced
        // ratio, so LibVLC keeps the stream's own.
        switch (mode != null ? mode : PlayerSettings.AspectRatio.BEST_FIT) {
            case SURFACE_16_9:
                mediaPlayer.setAspectRatio("16:9");
                break;
            case SURFACE_4_3:
                mediaPlayer.setAspectRatio("4:3");
                break;
            default:
                mediaPlayer.setAspectRatio(null);
                break;
        }
    }

    /**
     * The decoder is chosen when the media opens: the stream opens again with the new one.
     */
    @Override
    public void setCodec(CodecConfig config) {
        codecMode = config.mode;
        // The restart runs start again, which replaces this mode with the channel's own setting
        // whenever the channel asks for HW+ or SW.
        service.onRestart();
    }

    @Override
    public PlayerSettings.CodecMode getCodecMode() {
        return codecMode;
    }

    /**
     * LibVLC lists a "Disable" entry (id -1) first; the audio list leaves it out, as the Android
     * engine's does, and the subtitle list keeps it first, as the Android engine puts it there.
     */
    private static List<MediaPlayer.TrackDescription> tracks(MediaPlayer.TrackDescription[] all, boolean disable) {
        List<MediaPlayer.TrackDescription> tracks = new ArrayList<>();
        // A null array, as when no stream is open, gives an empty list.
        if (all != null)
            for (MediaPlayer.TrackDescription track : all)
                if (disable || track.id != -1)
                    tracks.add(track);
        return tracks;
    }

    private static TrackList names(List<MediaPlayer.TrackDescription> tracks) {
        TrackList list = new TrackList();
        // Names keep the list's order, so a shown index is the index the select methods take.
        for (MediaPlayer.TrackDescription track : tracks)
            list.items.add(track.name);
        return list;
    }

    @Override
    public PlaybackResult selectAudioTrack(int deselectIndex, int selectIndex) {
        List<MediaPlayer.TrackDescription> tracks = tracks(mediaPlayer.getAudioTracks(), false);
        // An index out of range gives a false result without touching LibVLC; with audio ids {-1,
        // 1, 2} the list is [1, 2] and index 1 selects id 2.
        return resultFactory.get(selectIndex >= 0 && selectIndex < tracks.size()
                && mediaPlayer.setAudioTrack(tracks.get(selectIndex).id));
    }

    @Override
    public PlaybackResult selectSubtitlesTrack(int deselectIndex, int selectIndex) {
        // With subtitle ids {-1, 3}, index 0 selects the disable entry and index 1 selects id 3.
        List<MediaPlayer.TrackDescription> tracks = tracks(mediaPlayer.getSpuTracks(), true);
        return resultFactory.get(selectIndex >= 0 && selectIndex < tracks.size()
                && mediaPlayer.setSpuTrack(tracks.get(selectIndex).id));
    }

    @Override
    public PlaybackResult getAudioTracks() {
        return resultFactory.get(names(tracks(mediaPlayer.getAudioTracks(), false)));
    }

    @Override
    public PlaybackResult getSubtitlesTracks() {
        return resultFactory.get(names(tracks(mediaPlayer.getSpuTracks(), true)));
    }

    @NonNull
    @Override
    public State getState() {
        return state;
    }

    @Override
    public void volumeUp() {
        // A delta of 0.1 is ten percent of the range.
        adjustVolume(0.1f);
    }

    @Override
    public void volumeDown() {
        adjustVolume(-0.1f);
    }

    /**
     * LibVLC's own volume, 0 to 100 percent, shown on the host.
     */
    @Override
    public boolean adjustVolume(float delta) {
        // While idle the volume stays as it is, and false tells the caller nothing changed.
        if (state == State.IDLE)
            return false;
        // The delta is scaled to percent, clamped and rounded: 95 plus 0.1 gives 105, which
        // becomes 100; 3 minus 0.1 gives -7, which becomes 0.
        volume = Math.round(Math.max(0, Math.min(100, volume + delta * 100)));
        mediaPlayer.setVolume(volume);
        // The value is copied now because the posted lambda runs later, when the field may have
        // changed again.
        int shown = volume;
        post(host -> host.showVolume(shown));
        return true;
    }
}
