package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import epg.core.data.model.Program;
import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.events.PlayerState;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.bellevio.android.iptv.common.util.InetReceiver;
import ru.net.dalsavik.tv.ChannelsActivity;

/**
 * The player screen as the app opens it: PlayerLauncher's intent, the service bound by the host,
 * the surface the host creates.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private Application app;
    private PlaybackService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaybackServiceTest.useNetworkDecoder();
        service = Robolectric.setupService(PlaybackService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /** Opens the player as PlayerLauncher does and runs the host until the engine plays. */
    private VideoActivity open(StreamItem item) throws Exception {
        PlayerLauncher.INSTANCE.launch(app, item);
        Intent intent = shadowOf(app).getNextStartedActivity();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        playing(app, service, activity);
        return activity;
    }

    /** Runs the host, giving the player its surface, until the engine plays. */
    static void playing(Application app, PlaybackService service, VideoActivity activity) throws Exception {
        PlaybackServiceTest.runHost(app, () -> {
            ViewGroup frame = activity.findViewById(R.id.surfaces_frame);
            if (frame.getChildAt(0) instanceof SurfaceView && frame.getChildAt(0).getTag() == null) {
                SurfaceView surface = (SurfaceView) frame.getChildAt(0);
                surface.setTag(Boolean.TRUE);
                for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
                    callback.surfaceCreated(surface.getHolder());
            }
            return service.getPlayer().getState() == BasePlayerEngine.State.PLAYING;
        });
    }

    /** Taps an item of the player's menu once the controls show it. */
    private void tapMenu(VideoActivity activity, int id) throws Exception {
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        PlaybackServiceTest.runHost(app, () -> menu.findItem(id) != null && menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        PlaybackServiceTest.runHost(app, () -> true);
    }

    private MediaPlayer decoder() {
        return ReflectionHelpers.getField(service.getPlayer(), "mediaPlayer");
    }

    /**
     * The device's native player on a stream with a video, two audio and a timed-text track: it
     * answers MediaPlayer's track requests, and lists the tracks when prepared, as a device does.
     */
    @Implements(MediaPlayer.class)
    public static class TracksDecoder extends ShadowMediaPlayer {
        private static final int[] TYPES = {1, 2, 2, 3};
        private static final String[] LANGUAGES = {"und", "eng", "rus", "eng"};
        private final int[] selected = {-1, 0, 1, -1, -1};
        @RealObject private MediaPlayer player;

        @Override
        public void invokePreparedListener() {
            ReflectionHelpers.callInstanceMethod(player, "populateInbandTracks");
            super.invokePreparedListener();
        }

        @Implementation
        protected int native_invoke(Parcel request, Parcel reply) {
            request.setDataPosition(0);
            request.enforceInterface("android.media.IMediaPlayer");
            int id = request.readInt();
            if (id == 1) { // the track list
                reply.writeInt(TYPES.length);
                for (int i = 0; i < TYPES.length; i++) {
                    reply.writeInt(1);
                    reply.writeInt(TYPES[i]);
                    reply.writeString(TYPES[i] == 1 ? "video/avc" : TYPES[i] == 2 ? "audio/mp4a-latm" : "text/3gpp-tt");
                    reply.writeString(LANGUAGES[i]);
                    if (TYPES[i] == 2)
                        reply.writeBoolean(false);
                }
            } else if (id == 4 || id == 5) { // select, deselect
                int index = request.readInt();
                selected[TYPES[index]] = id == 4 ? index : -1;
            } else if (id == 7) { // the selected track of a type
                reply.writeInt(selected[request.readInt()]);
            }
            return 0;
        }
    }

    /** The system's picture-in-picture window, which holds the params the activity gives it. */
    @Implements(Activity.class)
    public static class PipWindow extends ShadowActivity {
        PictureInPictureParams params;

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            this.params = params;
            return super.enterPictureInPictureMode(params);
        }

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            this.params = params;
        }
    }

    @Test
    public void launchedChannelPlaysAndControlsShowIt() throws Exception {
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        assertEquals("127.0.0.1", service.getCurrentItem().getUri().getHost());
        assertTrue(((TextView) activity.findViewById(R.id.title)).getText().toString().contains("News 24"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void volumeKeyAndAspectButtonChangeTheEngine() throws Exception {
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        View surface = ((ViewGroup) activity.findViewById(R.id.surfaces_frame)).getChildAt(0);
        int height = surface.getLayoutParams().height;
        activity.findViewById(R.id.aspect_ratio).performClick();
        PlaybackServiceTest.runHost(app, () -> surface.getLayoutParams().height != height);
        assertEquals(PlayerSettings.AspectRatio.SURFACE_16_9,
                service.getCurrentItem().getChannel().getSettings().getAspectRatio());
        assertEquals(surface.getLayoutParams().width * 9 / 16, surface.getLayoutParams().height);
    }

    @Test
    public void failedArchiveFallsBackToLive() throws Exception {
        StreamItem live = PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM);
        StreamItem archive = new StreamItem(Uri.parse("http://playlists.example:8080/media/missing.ts"), live.getChannel());
        long start = System.currentTimeMillis() - 3_600_000;
        Program program = new Program(start, start + 1_800_000, "Morning news", 1);
        AppContainer.getInstance().getCurrentProgram().setValue(new TvgProgram(archive,
                new EpgInfo(Collections.singletonList(program), start), new CatchupInfo(program, 3, start, archive.getUri(), null)));
        open(archive);
        assertEquals(live, AppContainer.getInstance().getCurrentItem().getValue());
    }

    @Test
    @Config(shadows = TracksDecoder.class)
    public void audioAndSubtitleMenusSwitchTheDecodersTracks() throws Exception {
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        assertEquals(1, decoder().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        tapMenu(activity, R.id.menu_audio_track);
        assertEquals(2, decoder().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        assertEquals("Track 2 - [Russian]",
                ((TextView) activity.findViewById(R.id.player_overlay_textinfo)).getText().toString());
        tapMenu(activity, R.id.menu_subtitles);
        assertEquals(3, decoder().getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
    }

    @Test
    @Config(shadows = PipWindow.class)
    public void pictureInPicturePauseActionPausesTheEngine() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        tapMenu(activity, R.id.menu_pip);
        assertTrue(activity.isInPictureInPictureMode());
        PipWindow window = Shadow.extract(activity);
        RemoteAction pause = window.params.getActions().get(0);
        assertEquals(app.getString(R.string.cast_pause), pause.getTitle().toString());
        service.onStartCommand(shadowOf(pause.getActionIntent()).getSavedIntent(), 0, 2);
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PAUSED);
        assertEquals(app.getString(R.string.cast_play), window.params.getActions().get(0).getTitle().toString());
    }

    @Test
    public void leavingThePlayerPlaysOnOrShrinksByTheBackgroundPlaySetting() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("background_play_type", "audio").commit();
        PlayerLauncher.INSTANCE.launch(app, PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        playing(app, service, controller.get());
        controller.userLeaving().pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BasePlayerEngine.State.PLAYING, service.getPlayer().getState());

        controller.restart().start().resume();
        prefs.edit().putString("background_play_type", "pip").commit();
        controller.userLeaving();
        assertTrue(controller.get().isInPictureInPictureMode());
    }

    @Test
    public void savedBrightnessAndOrientationApplyWhenThePlayerOpens() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("brightness", 0.3f)
                .putString("orientation", "LANDSCAPE").commit();
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void networkComingBackRestartsPlaybackThatFailedOffline() throws Exception {
        // Each test has its own application: the receiver an earlier test's player left is dropped.
        ReflectionHelpers.setStaticField(InetReceiver.class, "receiver", null);
        ((List<?>) ReflectionHelpers.getStaticField(InetReceiver.class, "consumers")).clear();
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(decoder()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerState.Error, service.getStateHolder().getState());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        playing(app, service, activity);
    }

    @Test
    public void leavingThePlayerOpensTheChannelsScreen() throws Exception {
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        activity.finish();
        assertTrue(activity.isFinishing());
        assertEquals(ChannelsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
