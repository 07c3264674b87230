package ru.bellevio.android.iptv.common.player.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.epg.ProgramSchedule;
import free.shams.tv.R;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.tvg.EpgViewModel;
import ru.bellevio.android.iptv.common.tvg.ProgramDetailsDialog;
import ru.bellevio.android.iptv.common.tvg.ScheduleFragmentTest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerScheduleFragmentTest {

    public static class Host extends AppCompatActivity implements PlayerScheduleFragment.ScheduleCallback {
        boolean daysLeft;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(View.generateViewId());
            setContentView(root);
            getSupportFragmentManager().beginTransaction().add(root.getId(), new PlayerScheduleFragment()).commitNow();
        }

        @Override
        public void onCodecChanged(StreamItem streamItem) {
        }

        @Override
        public void onDaysLeft() {
            daysLeft = true;
        }
    }

    @Test
    public void panelShowsTheChannelsDaysAndProgrammes() {
        long[] ids = ScheduleFragmentTest.createChannel(RuntimeEnvironment.getApplication(), "news", 3);
        AppContainer.getInstance().setPlaylist(Playlist.builder().setId(ids[0]).build());
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        EpgViewModel model = new ViewModelProvider(host).get(EpgViewModel.class);
        EpgViewModel.TvgSelection selection = new EpgViewModel.TvgSelection();
        selection.playlistId = ids[0];
        selection.mediaId = ids[1];
        selection.programId = "News 24";
        model.selection.setValue(selection);
        ScheduleFragmentTest.settle(host.getWindow().getDecorView());

        RecyclerView days = host.findViewById(R.id.days);
        RecyclerView programs = host.findViewById(R.id.programs);
        assertEquals(3, days.getAdapter().getItemCount());
        // Today, the day of the playback time, is chosen, and its programmes are listed.
        assertEquals(ProgramSchedule.startOfDay(System.currentTimeMillis()), model.selectedId);
        assertEquals(24, programs.getAdapter().getItemCount());

        // A programme's details carry its sub-title and description in their places.
        programs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlayerScheduleFragment panel = (PlayerScheduleFragment) host.getSupportFragmentManager().getFragments().get(0);
        View details = ((ProgramDetailsDialog) panel.getChildFragmentManager().findFragmentByTag("dialog")).requireView();
        String subtitle = ((TextView) details.findViewById(R.id.subtitle)).getText().toString();
        assertTrue(subtitle, subtitle.startsWith("Part "));
        assertTrue(((TextView) details.findViewById(R.id.description)).getText().toString().startsWith("About "));

        days.getChildAt(0).requestFocus();
        assertTrue(panel.onKey(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(host.daysLeft);
    }
}
