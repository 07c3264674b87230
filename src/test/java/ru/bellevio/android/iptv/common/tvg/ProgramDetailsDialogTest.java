/*
 * Opens a channel's schedule from the tabbed channel list, switches to one day's page and taps a
 * programme by title to open its details dialog. One test plays a past programme and checks that
 * the started intent carries an archive URL built from the programme's start. It also checks that
 * the app-wide current programme holds the same playback start. The other test checks that the
 * play button is gone for a future programme and for a channel without catch-up.
 */
package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.net.dalsavik.tv.ChannelsActivityTest.click;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settle;
import static ru.net.dalsavik.tv.ChannelsActivityTest.start;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ScheduleActivity;

/**
 * A programme's details, opened from a channel's schedule: the recording of a programme that has
 * been on plays from its archive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramDetailsDialogTest {

    /** Shows the day's page (0 yesterday, 2 tomorrow) and opens the details of a programme of this title. */
    private static View details(ScheduleActivity schedule, int day, String title) throws Exception {
        ((ViewPager) schedule.findViewById(R.id.pager)).setCurrentItem(day, false);
        // Lets the page switch finish before the shown list is read.
        settle();
        click(ScheduleFragmentTest.shownList(schedule), title);
        Fragment fragment = schedule.getSupportFragmentManager().findFragmentById(R.id.schedule_container);
        // The dialog lives under the tag "dialog" in the schedule container fragment's child
        // manager, not in the activity's.
        return ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog")).requireView();
    }

    private static String text(View details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void programmeOfYesterdayPlaysItsArchiveStream() throws Exception {
        // Schedule index 0 is the News 24 channel, as the name check further down confirms.
        ScheduleActivity schedule = ScheduleFragmentTest.open(start("tabs"), 0);
        View details = details(schedule, 0, "News at the hour");
        assertEquals("Headlines", text(details, R.id.subtitle));
        assertEquals("The main stories of the hour.", text(details, R.id.description));

        details.findViewById(R.id.schedule_play).performClick();
        // Rebuilds the stream item from the intent that the play button started.
        StreamItem played = StreamItem.fromIntent(shadowOf(schedule).getNextStartedActivity(), schedule);
        long start = played.getMediaParameters().getStartTime();
        String uri = played.getUri().toString();
        // utc is the start in seconds, so the millisecond start is divided by 1000: a start of
        // 86400000 ms gives utc=86400. Only the prefix up to lutc= is compared, and the URI serves
        // as the failure message.
        assertTrue(uri, uri.startsWith("http://playlists.example:8080/media/test.ts?channel=news24&utc="
                + start / 1000 + "&lutc="));
        assertEquals("News 24", played.getChannel().getName());
        // The player's catch-up progress follows the programme now playing.
        TvgProgram playing = (TvgProgram) AppContainer.getInstance().getCurrentProgram().getValue();
        // The current programme's catch-up start must equal the stream's start time, both in
        // milliseconds.
        assertEquals(start, playing.getCatchupInfo().getPlaybackStart());
    }

    @Test
    public void noPlayBeforeTheStartOrWithoutCatchup() throws Exception {
        ChannelsActivity channels = start("tabs");
        ScheduleActivity news = ScheduleFragmentTest.open(channels, 0);
        // Page 2 is tomorrow, so the programme has not begun and the play button is gone.
        assertEquals(View.GONE, details(news, 2, "News at the hour").findViewById(R.id.schedule_play).getVisibility());
        news.finish();
        ScheduleActivity football = ScheduleFragmentTest.open(channels, 3);
        // This programme is on yesterday's page, so the play button is gone because this channel
        // has no catch-up, not because of timing.
        assertEquals(View.GONE, details(football, 0, "Football Classics").findViewById(R.id.schedule_play).getVisibility());
    }
}
