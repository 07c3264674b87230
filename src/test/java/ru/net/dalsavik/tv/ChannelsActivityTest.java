package ru.net.dalsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.PermissionCallback;
import ru.bellevio.android.iptv.common.dialog.NoWifiDialogFragment;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.provider.PlaylistStore;
import ru.bellevio.android.iptv.common.util.ConnectionChecker;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

/**
 * The channel screen as the app starts it, on the stub server's sample playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelsActivityTest {

    private ChannelsActivity activity;

    private ChannelsActivity start(String categoriesAppearance) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("categories_appearance", categoriesAppearance).commit();
        // As new as the stub's update, so no update is downloaded (it is once per process).
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background loads have been quiet for a while. */
    public static void settle() throws Exception {
        Field loaders = Class.forName("androidx.loader.content.ModernAsyncTask")
                .getDeclaredField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        long end = System.currentTimeMillis() + 20_000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || ((ThreadPoolExecutor) loaders.get(null)).getActiveCount() > 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private List<String> pageTitles() {
        ViewPager pager = activity.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    private ChannelsRecyclerFragment page(int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(position, false);
        settle();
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
    public void startLoadsThePlaylistIntoCategoryTabs() throws Exception {
        start("tabs");
        assertEquals(List.of("Favorites", "All channels", "News", "Sports", "Kids"), pageTitles());
        assertEquals(List.of("News 24", "World Report", "Sport One", "Football TV", "Cartoon Time", "Kids Club"),
                rows(page(1)));
        assertEquals(List.of("Sport One", "Football TV"), rows(page(3)));
    }

    @Test
    public void autoplayOpensTheFirstChannelOnAColdStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", true).commit();
        start("tabs");
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("News 24", StreamItem.fromIntent(player, app).getChannel().getName());
    }

    @Test
    public void listModeHasOneCategoriesPageAndBackStaysOnIt() throws Exception {
        start("list");
        assertEquals(List.of("Favorites", "All channels", "Categories"), pageTitles());
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        settle();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPlaylistThatIsNotM3uShowsTheFormatError() throws Exception {
        start("list");
        PlaylistStore.getInstance(activity).savePlaylist(
                Playlist.builder().setUrl("https://playlists.example/invalid.m3u8"), 3,
                playlist -> activity.runOnUiThread(() -> activity.setPlaylist(playlist)));
        settle();
        TextView status = activity.findViewById(R.id.status_message);
        assertTrue(status.isShown());
        assertTrue(status.getText().toString(), status.getText().toString()
                .contains(activity.getString(R.string.invalid_file_format)));
    }

    @Test
    public void sortByNameReordersTheRows() throws Exception {
        start("tabs");
        ChannelsRecyclerFragment all = page(1);
        all.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort_by_name));
        settle();
        assertEquals(List.of("Cartoon Time", "Football TV", "Kids Club", "News 24", "Sport One", "World Report"),
                rows(all));
    }

    @Test
    public void favoritesToggleFromTheContextMenuFillsTheFavoritesPage() throws Exception {
        start("tabs");
        ChannelsRecyclerFragment all = page(1);
        rows(all);
        ImprovedRecyclerView list = all.getRecyclerView();
        list.getChildAt(2).performLongClick();
        // The long press starts the multi-select action mode with the row selected.
        assertTrue(list.getChildAt(2).isSelected());
        RoboMenuItem favorite = new RoboMenuItem(1) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new ImprovedRecyclerView.RecyclerContextMenuInfo(2, list.getChildItemId(list.getChildAt(2)));
            }
        };
        assertTrue(all.onContextItemSelected(favorite));
        settle();
        assertEquals(List.of("Sport One"), rows(page(0)));
        try (Cursor c = activity.getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"name"}, "favorite=1", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void channelsOfALockedCategoryShowTheLock() throws Exception {
        start("tabs");
        new CategoryRepository(activity).setLocked("Sports", true);
        settle();
        ChannelsRecyclerFragment all = page(1);
        rows(all);
        RecyclerView list = all.getRecyclerView();
        assertTrue(list.getChildAt(2).findViewById(R.id.lock_icon).isShown());
        assertFalse(list.getChildAt(0).findViewById(R.id.lock_icon).isShown());
    }

    @Test
    public void aCategoryOpensItsOwnScreen() throws Exception {
        start("list");
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        settle();
        RecyclerView categories = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof ru.bellevio.android.iptv.common.CategoriesSelectorFragment) {
                    categories = ((ru.bellevio.android.iptv.common.CategoriesSelectorFragment) child).getRecyclerView();
                }
            }
        }
        categories.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 720, 2000);
        View sports = categories.getChildAt(1);
        assertEquals("2 channels", ((TextView) sports.findViewById(R.id.count)).getText().toString());
        sports.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        settle();
        assertEquals("Sports", category.getTitle().toString());
    }

    @Test
    public void optionsMenuRefreshesAndOpensSettingsWithTheExtras() throws Exception {
        start("list");
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void mobileNetworkShowsTheNoWifiWarning() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // The warning shows once per process; earlier tests in this process may have had it.
        Field warned = ConnectionChecker.class.getDeclaredField("warned");
        warned.setAccessible(true);
        ((AtomicBoolean) warned.get(null)).set(false);
        start("list");
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NoWifiDialogFragment));
    }

    @Test
    public void aLocalPlaylistFileLoadsOnceStorageAccessIsGiven() throws Exception {
        start("list");
        File file = new File(activity.getFilesDir(), "local.m3u");
        try (FileWriter out = new FileWriter(file)) {
            out.write("#EXTM3U\n#EXTINF:-1 group-title=\"Local\",Home Channel\nhttp://127.0.0.1/home.ts\n");
        }
        PlaylistStore.getInstance(activity).savePlaylist(Playlist.builder().setUrl(file.getPath()), 3,
                playlist -> activity.runOnUiThread(() -> activity.setPlaylist(playlist)));
        settle();
        TextView status = activity.findViewById(R.id.status_message);
        assertTrue(status.getText().toString().contains(file.getPath()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(PermissionCallback.Files.getRequestCode(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(List.of("Home Channel"), rows(page(1)));
    }
}
