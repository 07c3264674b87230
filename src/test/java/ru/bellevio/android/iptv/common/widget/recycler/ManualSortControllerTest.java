package ru.bellevio.android.iptv.common.widget.recycler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.net.dalsavik.tv.ChannelsActivity;
import ru.net.dalsavik.tv.ChannelsActivityTest;

/**
 * Dragging a favourite to a new place in manual sort mode writes the order, which a forced
 * playlist reload keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManualSortControllerTest {

    private ChannelsActivity activity;

    private ChannelsRecyclerFragment page(int position) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        ChannelsActivityTest.settle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChannelsRecyclerFragment && f.isResumed() && f.getUserVisibleHint()) {
                return (ChannelsRecyclerFragment) f;
            }
        }
        throw new AssertionError("No channel page at " + position);
    }

    private static List<String> rows(ChannelsRecyclerFragment page) {
        RecyclerView list = page.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    @Test
    public void draggedOrderIsWrittenAndSurvivesAReload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("categories_appearance", "tabs").commit();
        AppPreferences.get(RuntimeEnvironment.getApplication()).setSortOrder(AppPreferences.SortOrder.Manual, true);
        // As new as the stub's update, so no update is downloaded (it is once per process).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        activity = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        ChannelsActivityTest.settle();
        page(1).getAdapter().toggleFavorites(Arrays.asList(0, 1));
        ChannelsActivityTest.settle();
        ChannelsRecyclerFragment favorites = page(0);
        assertEquals(List.of("News 24", "World Report"), rows(favorites));

        // Choosing Manual again enters drag mode.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_manual);
        AdapterSource adapter = favorites.getAdapter();
        ManualSortController controller = adapter.getManualSortController();
        RecyclerView list = favorites.getRecyclerView();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        ManualSortController.SortCallback drag = controller.new SortCallback();
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        drag.clearView(list, first);
        ChannelsActivityTest.settle();
        assertEquals(List.of("World Report", "News 24"), rows(favorites));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        ChannelsActivityTest.settle();
        assertEquals(List.of("World Report", "News 24"), rows(page(0)));
    }
}
