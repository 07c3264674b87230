package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.epg.ProgramSchedule;
import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.net.dalsavik.tv.ScheduleActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A channel of a new playlist, whose guide has hourly programmes on the given number of days
     * from yesterday; returns the playlist and channel ids.
     */
    public static long[] createChannel(Context context, String tvgId, int days) {
        ContentValues values = new ContentValues();
        values.put("name", "tv");
        long playlistId = Long.parseLong(context.getContentResolver()
                .insert(ChannelsProvider.getInstance().getPlaylistsUri(), values).getLastPathSegment());
        values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("number", 1);
        values.put("name", "News 24");
        values.put("url", "http://playlists.example:8080/media/test.ts");
        values.put("tvg_id", tvgId);
        long channelId = Long.parseLong(context.getContentResolver()
                .insert(ChannelsProvider.getInstance().getChannelsUri(), values).getLastPathSegment());

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<tv>");
        long start = ProgramSchedule.startOfDay(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);
        for (int hour = 0; hour < 24 * days; hour++) {
            long t = start + hour * DateUtils.HOUR_IN_MILLIS;
            xml.append("<programme channel=\"news\" start=\"").append(format.format(new Date(t)))
                    .append("\" stop=\"").append(format.format(new Date(t + DateUtils.HOUR_IN_MILLIS)))
                    .append("\"><title>Hour ").append(hour).append("</title><sub-title>Part ").append(hour)
                    .append("</sub-title><desc>About ").append(hour).append("</desc></programme>");
        }
        TvgUpdater.store(context, playlistId, new ByteArrayInputStream(
                xml.append("</tv>").toString().getBytes(StandardCharsets.UTF_8)));
        return new long[]{playlistId, channelId};
    }

    /** Runs the main looper and the loaders' threads until the progress view is gone. */
    public static void settle(View root) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View progress = root.findViewById(R.id.progress_container);
            if (progress != null && progress.getVisibility() != View.VISIBLE)
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private ScheduleActivity open(String tvgId, int days) {
        long[] ids = createChannel(context, tvgId, days);
        AppContainer.getInstance().setPlaylist(Playlist.builder().setId(ids[0]).build());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ScheduleActivity.start(host, null, ids[0], ids[1]);
        ActivityController<ScheduleActivity> controller = Robolectric.buildActivity(ScheduleActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        settle(controller.get().getWindow().getDecorView());
        return controller.get();
    }

    @Test
    public void scheduleHasADayTabEachWithTodayShownAtTheProgrammeOnAir() {
        ScheduleActivity activity = open("news", 3);
        assertEquals("News 24", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY), tabs.getTabAt(1).getText());

        // The day's list shows the programme on air, and a row opens the programme's details.
        RecyclerView list = shownList(pager);
        View onAir = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.progress).getVisibility() == View.VISIBLE)
                onAir = list.getChildAt(i);
        }
        assertNotNull(onAir);
        onAir.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment schedule = activity.getSupportFragmentManager().findFragmentById(R.id.schedule_container);
        assertNotNull(schedule.getChildFragmentManager().findFragmentByTag("dialog"));
    }

    /** The page shown: the pager scrolls to the left edge of the current page. */
    private static RecyclerView shownList(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return (RecyclerView) pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void channelWithoutProgrammesShowsNoSchedule() {
        ScheduleActivity activity = open("other", 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(activity.getString(R.string.no_schedule),
                ((android.widget.TextView) activity.findViewById(R.id.empty_text)).getText().toString());
    }
}
