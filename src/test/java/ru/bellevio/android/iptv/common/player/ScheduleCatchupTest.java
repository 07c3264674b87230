package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import epg.core.data.model.Program;
import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.launcher.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ChannelsActivityTest;
import ru.net.dalsavik.tv.ScheduleActivity;

/**
 * A channel's schedule from the channel screen's more button, and catch-up seeking in the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleCatchupTest {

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

    /** Starts the app and taps the more button of the row of "All channels": its schedule opens. */
    private ActivityController<ScheduleActivity> schedule(int row) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("categories_appearance", "tabs").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        ChannelsActivity main = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        ChannelsActivityTest.settle();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        ChannelsActivityTest.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChannelsRecyclerFragment && f.isResumed() && f.getUserVisibleHint())
                layout(((ChannelsRecyclerFragment) f).getRecyclerView()).getChildAt(row)
                        .findViewById(R.id.more_button).performClick();
        ChannelsActivityTest.settle();
        ActivityController<ScheduleActivity> schedule = Robolectric.buildActivity(ScheduleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ChannelsActivityTest.settle();
        return schedule;
    }

    private static <V extends View> V layout(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        return view;
    }

    private VideoActivity player(Intent intent) throws Exception {
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        PlayerTest.playing(app, service, player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return player;
    }

    private static void key(SeekBar seek, int code) {
        seek.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backFromTheScheduleReturnsToTheChannels() throws Exception {
        ActivityController<ScheduleActivity> schedule = schedule(0);
        assertEquals("News 24", schedule.get().getTitle().toString());
        schedule.get().onBackPressed();
        assertTrue(schedule.get().isFinishing());
        // Destroying it clears the schedule's loaders.
        schedule.pause().stop().destroy();
    }

    @Test
    public void catchupOfAProgrammeOnAirSeeksNoFurtherThanNow() throws Exception {
        StreamItem archive = PlaybackServiceTest.item("News 24", PlaybackServiceTest.STREAM + "&utc=1");
        long start = System.currentTimeMillis() - 5_000;
        Program program = new Program(start, start + 3_600_000, "News at the hour", 1);
        AppContainer.getInstance().getCurrentProgram().setValue(new TvgProgram(archive,
                new EpgInfo(Collections.singletonList(program), start), new CatchupInfo(program, 3, start, archive.getUri(), null)));
        PlayerLauncher.INSTANCE.launch(app, archive);
        SeekBar seek = player(shadowOf(app).getNextStartedActivity()).findViewById(R.id.mediacontroller_progress_seek);
        key(seek, KeyEvent.KEYCODE_DPAD_RIGHT);
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() >= 4_000);
        assertTrue(service.getPlayer().getPosition() < 10_000);
    }

    @Test
    public void catchupChannelWithoutAGuideSeeksBack() throws Exception {
        ActivityController<ScheduleActivity> schedule = schedule(5);
        // Kids Club has no guide: its schedule offers its whole archive as one programme.
        layout(schedule.get().getWindow().getDecorView());
        RecyclerView list = (RecyclerView) ((ViewPager) schedule.get().findViewById(R.id.pager)).getChildAt(0);
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        ChannelsActivityTest.settle();
        DialogFragment details = (DialogFragment) schedule.get().getSupportFragmentManager()
                .findFragmentById(R.id.schedule_container).getChildFragmentManager().findFragmentByTag("dialog");
        details.requireView().findViewById(R.id.schedule_play).performClick();
        ChannelsActivityTest.settle();
        VideoActivity player = player(shadowOf(schedule.get()).getNextStartedActivity());
        SeekBar seek = player.findViewById(R.id.mediacontroller_progress_seek);
        assertTrue(seek.isShown());
        key(seek, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(seek, KeyEvent.KEYCODE_DPAD_RIGHT);
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() >= 15_000);
        key(seek, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(((TextView) player.findViewById(R.id.seek_message)).getText().toString().startsWith("-"));
        PlaybackServiceTest.runHost(app, () -> service.getPlayer().getPosition() < 15_000);
    }
}
