package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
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
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import epg.core.data.model.Program;
import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;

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
        playing(activity);
        return activity;
    }

    private void playing(VideoActivity activity) throws Exception {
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
}
