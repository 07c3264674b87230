/*
 * Robolectric tests that drive the channel screen into ScheduleActivity, using the static helpers
 * of ChannelsActivityTest, and check its day tabs, the on-air marker, Back, and the empty state.
 * Each test starts a fresh channel screen in the "tabs" appearance. open taps a row's more button
 * on page 1 and builds the activity that the tap started. shownList then picks the one day list
 * that is actually on screen.
 */
package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.net.dalsavik.tv.ChannelsActivityTest.click;
import static ru.net.dalsavik.tv.ChannelsActivityTest.next;
import static ru.net.dalsavik.tv.ChannelsActivityTest.page;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settle;
import static ru.net.dalsavik.tv.ChannelsActivityTest.start;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import free.shams.tv.R;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ScheduleActivity;

/**
 * A channel's schedule, opened from its row in "All channels" on the stub server's guide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduleFragmentTest {

    /** Opens the schedule of the channel in this row with the row's more button. */
    static ScheduleActivity open(ChannelsActivity channels, int row) throws Exception {
        // page(channels, 1) switches to All channels and lays its list out, so getChildAt(row)
        // returns a real row; a row past the child count yields null here and fails.
        page(channels, 1).getRecyclerView().getChildAt(row).findViewById(R.id.more_button).performClick();
        // next builds the started ScheduleActivity from its intent and waits, through settle, for
        // its loads to finish.
        return next(channels);
    }

    /** The list of the day shown: the pager scrolls to the left edge of the current page. */
    static RecyclerView shownList(ScheduleActivity schedule) {
        ViewPager pager = schedule.findViewById(R.id.pager);
        // ViewPager keeps neighbouring days as children too, so child order says nothing about
        // which one is shown.
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll offset; with
            // pages W pixels wide and item 1 current, scrollX is W and the second page matches.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return (RecyclerView) pager.getChildAt(i);
        }
        // Reached when no child lines up with the scroll offset, for example before the pager is
        // laid out.
        throw new AssertionError("no page shown");
    }

    @Test
    public void scheduleHasADayTabEachWithTodayShownAtTheProgrammeOnAir() throws Exception {
        // Row 0 of All channels is News 24, so the schedule is titled with that channel's name.
        ScheduleActivity activity = open(start("tabs"), 0);
        assertEquals("News 24", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Three day tabs with index 1 current put today between the day before and the day after.
        assertEquals(3, tabs.getTabCount());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // The label is computed from the clock at assertion time with an abbreviated weekday and
        // the date, the same flags the tab is expected to use.
        assertEquals(DateUtils.formatDateTime(activity, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY), tabs.getTabAt(1).getText());

        RecyclerView list = shownList(activity);
        boolean onAir = false;
        // Only laid-out rows are checked; one visible progress bar among them is enough to mark
        // the programme on air.
        for (int i = 0; i < list.getChildCount(); i++)
            onAir |= list.getChildAt(i).findViewById(R.id.progress).getVisibility() == View.VISIBLE;
        assertTrue(onAir);
    }

    @Test
    public void backFromTheScheduleReturnsToTheChannels() throws Exception {
        ChannelsActivity channels = start("tabs");
        page(channels, 1).getRecyclerView().getChildAt(0).findViewById(R.id.more_button).performClick();
        // Built by hand instead of through next, so the test keeps the controller and can drive
        // the rest of the lifecycle afterwards.
        ActivityController<ScheduleActivity> schedule = Robolectric.buildActivity(ScheduleActivity.class,
                shadowOf(channels).getNextStartedActivity()).setup();
        settle();
        schedule.get().onBackPressed();
        // isFinishing shows that Back called finish rather than staying on the schedule.
        assertTrue(schedule.get().isFinishing());
        // Its end clears the schedule's loaders.
        schedule.pause().stop().destroy();
    }

    @Test
    public void channelWithoutProgrammesShowsNoSchedule() throws Exception {
        ChannelsActivity channels = start("tabs");
        // Row 5 of All channels is Kids Club; a long click opens its channel menu, whose EPG
        // option starts the schedule.
        page(channels, 1).getRecyclerView().getChildAt(5).performLongClick();
        click(channels, channels.getString(R.string.channel_option_epg));
        ScheduleActivity activity = next(channels);
        // Without programmes the pager is hidden entirely, and empty_text carries the no_schedule
        // message.
        assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(activity.getString(R.string.no_schedule),
                ((TextView) activity.findViewById(R.id.empty_text)).getText().toString());
    }
}
