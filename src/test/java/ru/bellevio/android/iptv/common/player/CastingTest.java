/*
 * Checks what casting does to the player and the channel screen. Each test plays the first
 * all-channels row through PlayerTest.play, with the network decoder installed. It then starts and
 * ends sessions directly on the Cast framework's session manager, which the app follows. The
 * assertions read the casting overlay, the mini controller, the active engine and the options
 * menu. The service and the session manager are set up in setUp and released in tearDown, the
 * session first.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.net.dalsavik.tv.ChannelsActivity;

/**
 * Casting as the app offers it, from a channel tapped on the app's start, with sessions started
 * through the Cast stand-in's own call.
 */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {

    /**
     * The application, the service and the session manager are obtained again for each test in
     * setUp.
     */
    private Application app;
    private PlaybackService service;
    private SessionManager sessions;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PlaybackServiceTest.useNetworkDecoder();
        service = Robolectric.setupService(PlaybackService.class);
        sessions = CastContext.getSharedInstance(app).getSessionManager();
    }

    @After
    public void tearDown() {
        // Any session a test left open is ended before the service is destroyed, so the next test
        // begins without one.
        sessions.endCurrentSession(true);
        service.onDestroy();
    }

    @Test
    public void sessionShowsCastingOverlayAndItsEndThePicture() throws Exception {
        VideoActivity activity = PlayerTest.play(app, service, 0).get();
        TextView title = activity.findViewById(R.id.overlay_title);

        sessions.startSession("Living Room");
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Casting to Living\u202FRoom", title.getText().toString());

        sessions.endCurrentSession(true);
        // Ending the session hides the casting overlay's title again.
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void miniControllerShowsTheCastChannelAndItsProgramme() throws Exception {
        PlayerTest.play(app, service, 0);
        sessions.startSession("Living Room");

        // The channel screen is built only after the session exists, so its mini controller has to
        // pick up a session that is already running.
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, channels.findViewById(R.id.cast_mini_controller_container).getVisibility());
        assertEquals("News 24", channels.findViewById(R.id.icon_view).getContentDescription());
        // The stub guide's News 24 runs its half hours from midnight UTC in this order.
        String[] programmes = {"News at the hour", "Business Today", "Weather and Traffic", "Weather and Traffic"};
        // Dividing the time in milliseconds by 1,800,000 counts half hours since the epoch. A day
        // holds 48 half hours, a multiple of 4, so the count mod 4 equals the half hour of the UTC
        // day mod 4. For example, at 01:10 UTC that value is 2, which gives "Weather and Traffic".
        assertEquals(programmes[(int) (System.currentTimeMillis() / 1_800_000 % 4)],
                ((TextView) channels.findViewById(R.id.subtitle_view)).getText().toString());
    }

    @Test
    public void softwareCodecCastsThroughLibVlcAndItsFailureDropsTheSession() throws Exception {
        VideoActivity activity = PlayerTest.play(app, service, 0).get();
        sessions.startSession("Living Room");
        shadowOf(activity).clickMenuItem(R.id.menu_codec_software);
        // RendererDiscoverer.showRenderer is not called here, unlike in LibVlcPlayerTest. The host
        // runs until the session manager has no cast session left, and the error title then names
        // the receiver with the same narrow space.
        PlaybackServiceTest.runHost(app, () -> sessions.getCurrentCastSession() == null);
        assertTrue(service.getPlayer() instanceof LibVlcPlayer);
        assertEquals("Error connecting to Living\u202FRoom",
                ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
    }

    @Test
    public void castButtonFollowsTheSetting() {
        sessions.startSession("Living Room");
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        assertNotNull(shadowOf(channels).getOptionsMenu().findItem(R.id.menu_chromecast));
        // apply() writes in the background, but the preference change listeners are called on the
        // main thread, so idling the main looper is what lets the menu drop the cast button.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chromecast_enabled", false).apply();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(channels).getOptionsMenu().findItem(R.id.menu_chromecast));
    }
}
