/*
 * One test of manual ordering on the favorites page. The preference is set, two channels are made
 * favorites, and a drag is driven by calling ManualSortController's SortCallback directly. The
 * test then checks that the new order shows on screen and survives a forced playlist reload.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.net.dalsavik.tv.ChannelsActivityTest.page;
import static ru.net.dalsavik.tv.ChannelsActivityTest.rows;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settle;
import static ru.net.dalsavik.tv.ChannelsActivityTest.start;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.net.dalsavik.tv.ChannelsActivity;

/**
 * Dragging a favourite to a new place in manual sort mode writes the order, which a forced
 * playlist reload keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManualSortControllerTest {

    @Test
    public void draggedOrderIsWrittenAndSurvivesAReload() throws Exception {
        // Set before start so that the favorites page opens in manual order.
        AppPreferences.get(RuntimeEnvironment.getApplication()).setSortOrder(AppPreferences.SortOrder.Manual, true);
        ChannelsActivity activity = start("tabs");
        // Positions 0 and 1 of All channels are News 24 and World Report; settle lets the
        // favorites page reload with them.
        page(activity, 1).getAdapter().toggleFavorites(Arrays.asList(0, 1));
        settle();
        ChannelsRecyclerFragment favorites = page(activity, 0);
        assertEquals(List.of("News 24", "World Report"), rows(favorites));

        // Choosing Manual again enters drag mode.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_manual);
        // The controller belongs to the favorites adapter, so the drag must be made on that page.
        AdapterSource adapter = favorites.getAdapter();
        ManualSortController controller = adapter.getManualSortController();
        RecyclerView list = favorites.getRecyclerView();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // SortCallback is an inner class, so it is created from this controller; calling its
        // callbacks stands in for touch events.
        ManualSortController.SortCallback drag = controller.new SortCallback();
        // Moves the first row onto the second's place.
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        // clearView ends the drag, and the new order is written only after that.
        drag.clearView(list, first);
        settle();
        assertEquals(List.of("World Report", "News 24"), rows(favorites));

        // Refresh reloads the playlist from its server; the written order must outlast it.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertEquals(List.of("World Report", "News 24"), rows(page(activity, 0)));
    }
}
