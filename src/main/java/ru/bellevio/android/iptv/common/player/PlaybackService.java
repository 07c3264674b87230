package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.events.PlayerState;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.libvlc.RendererDiscovery;
import ru.bellevio.android.iptv.common.player.mediaplayer.AndroidMediaPlayer;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.playback.UrlSchemes;
import ru.bellevio.android.iptv.common.player.progress.PlaybackContext;
import ru.bellevio.android.iptv.common.player.progress.ProgressView;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * Owns the engine and the item it plays, keeps the playback notification in the foreground and
 * carries out the notification's and picture-in-picture's commands.
 */
public class PlaybackService extends Service {

    /**
     * Intent actions from the notification and the picture-in-picture window.
     */
    public enum Command { PAUSE, PLAY, PREV, STOP, NEXT }

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    /**
     * Follows the engine's events: the coarse state, the notification and the registered
     * listeners.
     */
    public class PlayerListener implements PlayerEventListener {

        /**
         * Runs when the engine gives up on the stream.
         */
        public class PlaybackErrorHandler implements Runnable {

            public PlaybackService getService() {
                return PlaybackService.this;
            }

            @Override
            public void run() {
                // A hardware decoder failure while an activity is attached is handled first, then
                // the general error event follows.
                if (player.getCodecMode() == PlayerSettings.CodecMode.HARDWARE && surfaceHost != null)
                    new HwDecoderErrorConsumer(this).accept(null);
                onPlayerEvent(PlayerEvent.EncounteredError);
            }
        }

        @Override
        public void onPlayerEvent(PlayerEvent event) {
            // Events that carry no state of their own leave the state as it was.
            PlayerState next = PlayerState.after(event);
            if (next != null)
                state = next;
            // A copy-on-write list, so a listener may add or remove itself during this loop.
            for (PlayerEventListener listener : listeners)
                listener.onPlayerEvent(event);
            // Every event asks for a notification update.
            notifier.scheduleUpdate();
        }
    }

    /**
     * The coarse player state, and the listeners of the controls.
     */
    public class StateHolder {
        public PlayerState getState() {
            return state;
        }

        public void registerListener(PlayerEventListener listener) {
            addListener(listener);
        }

        public void unregisterListener(PlayerEventListener listener) {
            removeListener(listener);
        }
    }

    /**
     * What the player's controls ask of the engine: the decoder in use and seeking.
     */
    public class PlayerController {
        /**
         * 10 s per rewind or fast-forward step.
         */
        private static final long SEEK_STEP_MS = 10_000;

        private ProgressView controllerView;

        public PlayerSettings.CodecMode getCodec() {
            return player.getCodecMode();
        }

        public void setControllerView(ProgressView view) {
            controllerView = view;
        }

        public void rewind() {
            seekBy(-SEEK_STEP_MS);
        }

        public void fastForward() {
            seekBy(SEEK_STEP_MS);
        }

        public void seekTo(long position) {
            player.seek(position);
        }

        private void seekBy(long delta) {
            // Clamped at the start: from 4 s, a rewind seeks to 0, not to -6 s.
            player.seek(Math.max(0, player.getPosition() + delta));
            if (controllerView != null)
                controllerView.showSeekMessage(new PlaybackContext.TimeFormatter().formatDuration(delta, true));
        }
    }

    private final IBinder binder = new LocalBinder();
    private final PlayerController playerController = new PlayerController();
    private final List<PlayerEventListener> listeners = new CopyOnWriteArrayList<>();
    private final PlayerListener playerListener = new PlayerListener();
    private final StateHolder stateHolder = new StateHolder();
    private PlaybackNotifier notifier;
    private BasePlayerEngine player;
    private StreamItem currentItem;
    private PlayerStartParams startParams;
    private DecoderErrorEvent surfaceHost;
    /**
     * volatile, so a read from any thread sees the latest state.
     */
    private volatile PlayerState state = PlayerState.Idle;
    /**
     * Set only when the activity's stop paused the player; resuming the activity or a new play()
     * clears it.
     */
    private boolean pausedInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        notifier = new PlaybackNotifier(this);
        // Starts with the Android decoder; play() swaps engines when a channel asks for another
        // codec.
        player = createEngine(PlayerSettings.CodecMode.HARDWARE);
        RendererDiscovery.getInstance().start(this);
        // Published last, once the engine and the notifier exist.
        PlaybackServiceLocator.setService(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, runs no command.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Actions match a constant's name, such as "NEXT"; any other action is ignored.
            for (Command command : Command.values())
                if (command.name().equals(action))
                    onCommand(command);
        }
        // The system does not recreate the service after killing it; playback starts again only
        // through play().
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unpublished first, so nothing reaches the service through the locator while it shuts
        // down.
        PlaybackServiceLocator.setService(null);
        RendererDiscovery.getInstance().stop();
        player.release();
        // After the release, whose Stopped event asks for one more notification update.
        notifier.cancelIconTask();
        super.onDestroy();
    }

    void onCommand(Command command) {
        switch (command) {
            case PAUSE:
                player.pause();
                break;
            case PLAY:
                player.play();
                break;
            case PREV:
            case NEXT:
                // Read once into a local for both the check and the call.
                DecoderErrorEvent host = surfaceHost;
                StreamItem next = currentItem == null ? null
                        : findNeighbour(currentItem, command == Command.NEXT);
                if (next != null) {
                    // With an activity attached its controller takes the item; without one the
                    // service plays it itself, with sound only.
                    if (host != null)
                        host.getVideoController().playOrRequest(next);
                    else
                        play(next, false, null);
                }
                break;
            case STOP:
                stop();
                break;
        }
    }

    /**
     * The channel after (or before) the item's one in its playlist by number, wrapping round.
     */
    private StreamItem findNeighbour(StreamItem item, boolean next) {
        ChannelInfo channel = item.getChannel();
        Uri channels = Uri.parse("content://" + ChannelsProvider.AUTHORITY + "/channels");
        String[] args = { String.valueOf(channel.getPlaylistId()), String.valueOf(channel.getNumber()) };
        String order = next ? "number ASC" : "number DESC";
        // The nearest number above (or below) in the same playlist; the sort order puts it in the
        // first row.
        try (Cursor c = query(channels, "playlist_id = ? AND number " + (next ? ">" : "<") + " ?", args, order);
             Cursor first = c != null && c.getCount() == 0
                     ? query(channels, "playlist_id = ?", new String[] { args[0] }, order) : null) {
            Cursor row = first != null ? first : c;
            // No cursor, or an empty playlist: no neighbour.
            if (row == null || !row.moveToFirst())
                return null;
            // The neighbour keeps the current channel's category.
            ChannelInfo info = AdapterSource.createChannelInfo(row, channel.getCategory(), false);
            return UrlSchemes.resolve(new StreamItem(Uri.parse(info.getUrl()), info));
        }
    }

    private Cursor query(Uri uri, String selection, String[] args, String order) {
        return getContentResolver().query(uri, null, selection, args, order);
    }

    private BasePlayerEngine createEngine(PlayerSettings.CodecMode mode) {
        // The Android decoder plays the automatic and hardware modes; the others need LibVLC.
        BasePlayerEngine engine = mode == PlayerSettings.CodecMode.AUTO || mode == PlayerSettings.CodecMode.HARDWARE
                ? new AndroidMediaPlayer(this, playerListener.new PlaybackErrorHandler())
                : new LibVlcPlayer(this);
        // Every engine reports to the same listener, so the service state follows a swapped
        // engine.
        engine.getEvents().addListener(playerListener);
        // An engine made while an activity is attached gets that host at once.
        if (surfaceHost != null)
            engine.onVisualEvent(surfaceHost);
        return engine;
    }

    public BasePlayerEngine getPlayer() {
        return player;
    }

    public PlayerController getPlayerController() {
        return playerController;
    }

    public StateHolder getStateHolder() {
        return stateHolder;
    }

    public StreamItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The item the engine plays (an HTTP stream at its local address); nothing, when it stops.
     */
    public void setCurrentItem(StreamItem item) {
        currentItem = item;
        // Only a cleared item is published here; play() publishes a new one itself.
        if (item == null)
            AppContainer.getInstance().setCurrentItem(null);
        notifier.scheduleUpdate();
    }

    public PlayerStartParams getStartParams() {
        return startParams;
    }

    /**
     * Plays the item with the engine its channel's codec asks for. A user's start also starts
     * this service, so that playback outlives the activity's binding.
     */
    public void play(StreamItem item, boolean userAction, PlayerStartParams params) {
        if (userAction)
            startService(new Intent(this, PlaybackService.class));
        // Missing params become defaults, so getStartParams is not null after any play().
        startParams = params != null ? params : new PlayerStartParams();
        // A new play() cancels a pending resume from the background.
        pausedInBackground = false;
        boolean casting = ChromecastService.getInstance(this).isConnected();
        // The codec depends on whether a cast is running; null keeps the current engine.
        PlayerSettings.CodecMode mode = item.getChannel().getSettings().getCodec(casting);
        if (mode != null && !isEngineFor(mode)) {
            // The old engine is released before the new one is made, so the two never play at
            // once.
            player.release();
            player = createEngine(mode);
        }
        setCurrentItem(item);
        AppContainer.getInstance().setCurrentItem(item);
        // A catch-up programme chosen in the guide is already published with its catch-up.
        Object program = AppContainer.getInstance().getCurrentProgram().getValue();
        if (!(program instanceof TvgProgram) || !item.equals(((TvgProgram) program).getPlayItem()))
            AppContainer.getInstance().getCurrentProgram().setValue(TvgProgram.load(this, item, null));
        PlayerSettings settings = item.getChannel().getSettings();
        player.setAspectRatio(settings.getAspectRatio());
        // The scale is stored in percent: 150 gives 1.5.
        player.setScale(settings.getScale() / 100f);
        player.start(startParams);
    }

    private boolean isEngineFor(PlayerSettings.CodecMode mode) {
        // HARDWARE_PLUS and SOFTWARE need LibVLC, AUTO and HARDWARE the Android player, matching
        // createEngine.
        boolean vlc = mode == PlayerSettings.CodecMode.HARDWARE_PLUS || mode == PlayerSettings.CodecMode.SOFTWARE;
        return vlc == (player instanceof LibVlcPlayer);
    }

    public void setCodecMode(PlayerSettings.CodecMode mode) {
        StreamItem item = currentItem;
        if (item == null)
            return;
        // Stored on the channel first, so play() below picks the engine for the new mode.
        item.getChannel().getSettings().setCodec(mode, ChromecastService.getInstance(this).isConnected());
        if (isEngineFor(mode)) {
            player.setCodec(new BasePlayerEngine.CodecConfig(mode));
        } else {
            // The mode needs the other engine: the stream is stopped and play() builds that engine
            // for the same item.
            resetPlayback();
            play(item, false, startParams);
        }
    }

    /**
     * Stops the engine and forgets the item, before another one starts.
     */
    public void resetPlayback() {
        player.reset();
    }

    /**
     * Ends playback: the engine stops, the item is dropped and the notification goes away.
     */
    public void stop() {
        player.stopPlayback();
        onPlaybackStopped();
        // This ends only the started state; the service stays alive while an activity is still
        // bound.
        stopSelf();
    }

    void onPlaybackStopped() {
        // A stop after an error keeps the error, so that the network's return retries it.
        if (state != PlayerState.Error)
            state = PlayerState.Idle;
        notifier.scheduleUpdate();
    }

    /**
     * The engine lost its player (a bad track, a retry): the current item starts again.
     */
    public void onRestart() {
        // Read once, and play() keeps the same start params for the restarted item.
        StreamItem item = currentItem;
        if (item != null)
            play(item, false, startParams);
    }

    public void onPlaybackStarted() {
        notifier.scheduleUpdate();
    }

    public boolean isActive() {
        // Error counts as inactive even though the item is kept.
        return currentItem != null && state != PlayerState.Idle && state != PlayerState.Error;
    }

    /**
     * A renderer plays the stream while it is transcoded for it.
     */
    public boolean isTranscoding() {
        // Only LibVLC plays to a renderer, so the Android engine never counts as transcoding.
        return player instanceof LibVlcPlayer && RendererDiscovery.getInstance().getRenderer() != null;
    }

    /**
     * Without a hosting activity there is no surface: only the sound plays.
     */
    public boolean isVisualDisabled() {
        return surfaceHost == null;
    }

    DecoderErrorEvent getSurfaceHost() {
        return surfaceHost;
    }

    public void attachSurfaceHost(DecoderErrorEvent host) {
        surfaceHost = host;
        if (host != null) {
            // The engine gets the host before the surface is attached.
            player.onVisualEvent(host);
            player.attachSurface();
        } else {
            // Without a host, the surface and the video output are dropped and only the sound
            // plays on.
            player.detachSurface();
            player.detachVideo();
        }
    }

    public void addListener(PlayerEventListener listener) {
        // Adding a listener twice does nothing, so it hears each event once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(PlayerEventListener listener) {
        listeners.remove(listener);
    }

    public void onActivityStarted(Activity activity) {
        // The first started host keeps the surfaces; a later activity does not take them over.
        if (activity instanceof DecoderErrorEvent && surfaceHost == null)
            attachSurfaceHost((DecoderErrorEvent) activity);
    }

    /**
     * Playback paused when the activity went to the background goes on when it comes back.
     */
    public void onActivityResumed(Activity activity) {
        if (pausedInBackground) {
            pausedInBackground = false;
            player.play();
        }
    }

    void onActivityStopped(Activity activity) {
        // What a renderer plays goes on after the player is left; the channel screen's mini
        // controller shows it.
        if (activity.isFinishing()) {
            if (!isTranscoding())
                stop();
        } else if (!activity.isInPictureInPictureMode() && player.isPlaying()
                && !"audio".equals(AppPreferences.get(this).getBackgroundPlayType())) {
            pausedInBackground = true;
            player.pause();
        }
    }

    public void onPictureInPictureChanged(boolean inPip, Activity activity) {
        notifier.scheduleUpdate();
    }
}
