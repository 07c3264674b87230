package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import epg.core.data.model.Program;
import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.net.dalsavik.tv.ChannelsActivity;

/**
 * Casting as the app offers it, with sessions started through the Cast stand-in's own call.
 */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {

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
        sessions.endCurrentSession(true);
        service.onDestroy();
    }

    private VideoActivity open(StreamItem item) throws Exception {
        return open(item, () -> service.getPlayer().getState() == BasePlayerEngine.State.PLAYING);
    }

    private VideoActivity open(StreamItem item, BooleanSupplier done) throws Exception {
        PlayerLauncher.INSTANCE.launch(app, item);
        Intent intent = shadowOf(app).getNextStartedActivity();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        PlaybackServiceTest.runHost(app, () -> {
            View view = ((ViewGroup) activity.findViewById(R.id.surfaces_frame)).getChildAt(0);
            if (view instanceof SurfaceView && view.getTag() == null) {
                view.setTag(Boolean.TRUE);
                SurfaceView surface = (SurfaceView) view;
                for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
                    callback.surfaceCreated(surface.getHolder());
            }
            return done.getAsBoolean();
        });
        return activity;
    }

    @Test
    public void sessionShowsCastingOverlayAndItsEndThePicture() throws Exception {
        VideoActivity activity = open(PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM));
        TextView title = activity.findViewById(R.id.overlay_title);

        sessions.startSession("Living Room");
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Casting to Living\u202FRoom", title.getText().toString());

        sessions.endCurrentSession(true);
        assertEquals(View.GONE, title.getVisibility());
    }

    @Test
    public void miniControllerShowsTheCastChannelAndProgramme() throws Exception {
        StreamItem item = PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM);
        open(item);
        long now = System.currentTimeMillis();
        Program program = new Program(now - 60_000, now + 60_000, "Morning news", 1);
        AppContainer.getInstance().getCurrentProgram().setValue(new TvgProgram(item,
                new EpgInfo(Collections.singletonList(program), now), null));
        sessions.startSession("Living Room");

        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, channels.findViewById(R.id.cast_mini_controller_container).getVisibility());
        assertEquals("News 24", channels.findViewById(R.id.icon_view).getContentDescription());
        assertEquals("Morning news", ((TextView) channels.findViewById(R.id.subtitle_view)).getText().toString());
    }

    @Test
    public void castingPlaysTheChromecastCodecAndItsFailureDropsTheSession() throws Exception {
        StreamItem item = PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM);
        item.getChannel().getSettings().setCodec(PlayerSettings.CodecMode.SOFTWARE, true);
        sessions.startSession("Living Room");
        VideoActivity activity = open(item, () -> sessions.getCurrentCastSession() == null);
        assertTrue(service.getPlayer() instanceof LibVlcPlayer);
        assertEquals("Error connecting to Living\u202FRoom",
                ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
    }

    @Test
    public void castButtonFollowsTheSetting() {
        sessions.startSession("Living Room");
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        assertNotNull(shadowOf(channels).getOptionsMenu().findItem(R.id.menu_chromecast));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chromecast_enabled", false).apply();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(channels).getOptionsMenu().findItem(R.id.menu_chromecast));
    }

    @Test
    public void castOptionsCarryTheAppsName() {
        CastOptions options = CastContext.getSharedInstance(app).getCastOptions();
        assertEquals("CC1AD845", options.getReceiverApplicationId());
        assertEquals(app.getString(R.string.app_name),
                options.getCastMediaOptions().getNotificationOptions().getTargetActivityClassName());
    }
}
