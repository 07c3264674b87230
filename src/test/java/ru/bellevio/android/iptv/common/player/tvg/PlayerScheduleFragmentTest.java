/*
 * Drives the app from the tabbed channel list into the player, opens its channel panel and then a
 * channel's guide through the more button. It checks the guide's day list and that a left key
 * press hides the guide. The playback service is set up before any activity and destroyed in the
 * last step. The main looper is idled after each click so that posted fragment work finishes
 * before the next lookup.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.net.dalsavik.tv.ChannelsActivityTest.layout;
import static ru.net.dalsavik.tv.ChannelsActivityTest.next;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.player.MediaControllerFragment;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ChannelsActivityTest;

/**
 * The player's guide panel, opened with a channel's more button in the player's channel list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScheduleFragmentTest {

    @Test
    public void guideListsTheDaysWithTodayChosenAndLeftFromTheDaysClosesIt() throws Exception {
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        ChannelsActivity channels = ChannelsActivityTest.start("tabs");
        // Clicking the first row of page 1 starts the player, and next() returns that started
        // activity.
        ChannelsActivityTest.page(channels, 1).getRecyclerView().getChildAt(0).performClick();
        VideoActivity player = next(channels);
        player.findViewById(R.id.channels).performClick();
        // Idles the main looper for a second so the channel panel is in place before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MediaControllerFragment controls = (MediaControllerFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.player_ui_container);
        Fragment panel = controls.getChannelsFragment();
        // Runs the shared layout helper on the panel's view so that its more button can be found
        // and clicked.
        layout(panel.requireView());
        panel.requireView().findViewById(R.id.more_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The guide sits in the panel's own child fragment manager, not in the activity's.
        Fragment guide = panel.getChildFragmentManager().findFragmentById(R.id.tvg_container);
        RecyclerView days = guide.requireView().findViewById(R.id.days);
        // Three day rows are expected, and the middle one, at index 1, is today.
        assertEquals(3, days.getChildCount());
        // Today, the day of the playback time, is chosen.
        assertTrue(days.getChildAt(1).isSelected());
        // The left key goes to the activity, not to a view, and idle() lets the hide commit before
        // the check.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(guide.isHidden());
        service.onDestroy();
    }
}
