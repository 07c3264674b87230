/*
 * Runs the LibVLC-backed codecs from the app's own start rather than from a tapped row. Autoplay
 * is switched on, so ChannelsActivity opens VideoActivity by itself, and start builds that
 * activity from the intent it started. The controller is kept in player so that codec and back act
 * on the screen currently open. One test shows that a codec picked from the menu comes back when
 * the channel reopens. The other shows that a SW session with a LibVLC renderer transcodes and
 * carries on to the channel screen. tearDown ends the session and clears the renderer so neither
 * reaches the next test.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.cast.framework.CastContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.RendererDiscoverer;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ChannelsActivityTest;

/**
 * The HW+ and SW codecs on LibVLC's engine, from the app's start: autoplay opens News 24.
 */
@RunWith(RobolectricTestRunner.class)
public class LibVlcPlayerTest {

    private Application app;
    private PlaybackService service;
    private ActivityController<VideoActivity> player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaybackServiceTest.useNetworkDecoder();
        service = Robolectric.setupService(PlaybackService.class);
        // commit writes synchronously, so the value is in place before the first activity is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", true).commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
    }

    @After
    public void tearDown() {
        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(true);
        RendererDiscoverer.showRenderer(null);
        service.onDestroy();
    }

    /** Starts the app, whose autoplay opens the player over it, and runs it until it plays. */
    private VideoActivity start() throws Exception {
        // This activity is built only so its autoplay fires, and its controller is not kept.
        Robolectric.buildActivity(ChannelsActivity.class).setup();
        ChannelsActivityTest.settle();
        // getNextStartedActivity returns the intent that autoplay started and removes it from the
        // queue, so a later call to start sees only the intent of its own launch.
        player = Robolectric.buildActivity(VideoActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        PlayerTest.playing(app, service, player.get());
        return player.get();
    }

    private void codec(int id) throws Exception {
        // Picking a codec restarts playback on another engine, so the host runs again until the
        // new engine reports PLAYING.
        shadowOf(player.get()).clickMenuItem(id);
        PlayerTest.playing(app, service, player.get());
    }

    private void back() {
        // Both halves of the key are sent. The lifecycle is then driven to destroy by hand,
        // because Robolectric does not move a finishing activity through its lifecycle itself.
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        player.pause().stop().destroy();
    }

    @Test
    public void codecFromTheMenuPlaysOnLibVlcAndTheChannelOpensWithItNextTime() throws Exception {
        start();
        codec(R.id.menu_codec_hardware_plus);
        assertTrue(service.getPlayer() instanceof LibVlcPlayer);
        // The pause goes through the service's command rather than the screen, and the host runs
        // until the LibVLC engine reports PAUSED before the player is left.
        service.onCommand(PlaybackService.Command.PAUSE);
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PAUSED);

        back();
        start();
        // The second start reopens the same autoplay channel, whose codec comes back as
        // HARDWARE_PLUS.
        assertEquals(PlayerSettings.CodecMode.HARDWARE_PLUS, service.getPlayerController().getCodec());
    }

    @Test
    public void castPlaysToTheRendererWhichPlaysOnOnTheChannelScreen() throws Exception {
        start();
        codec(R.id.menu_codec_software);
        CastContext.getSharedInstance(app).getSessionManager().startSession("Living Room");
        // The session together with a visible renderer makes the SW engine transcode. Playback is
        // awaited again because the switch restarts it.
        RendererDiscoverer.showRenderer("Living Room");
        PlayerTest.playing(app, service, player.get());
        assertTrue(service.isTranscoding());
        // The foreground notification can arrive some host rounds later, so it is awaited before
        // its title is read.
        PlaybackServiceTest.runHost(app, () -> shadowOf(service).getLastForegroundNotification() != null);
        assertEquals(app.getString(R.string.cast_transcoding),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Leaving the player opens the channel screen anew.
        back();
        // Back finishes the player, which starts ChannelsActivity. That intent is built here and
        // settled before the mini controller is checked.
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ChannelsActivityTest.settle();
        assertEquals(View.VISIBLE, channels.findViewById(R.id.cast_mini_controller_container).getVisibility());
    }
}
