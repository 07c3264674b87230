/*
 * Tests of ChannelsActivity on the stub server's sample playlist, together with the static helpers
 * that the other screen tests import. start stores the categories appearance and a versionCode
 * matching the stub's update, builds the activity and waits with settle until the main looper and
 * background loaders are quiet. page and rows switch the pager and read the channel names from a
 * laid-out list, while find and click tap a view by its text in the shown dialog or window. next
 * and settings build the activity that the last tap started.
 */
package ru.net.dalsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.PermissionCallback;
import ru.bellevio.android.iptv.common.dialog.NoWifiDialogFragment;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.provider.PlaylistStore;
import ru.bellevio.android.iptv.common.util.ConnectionChecker;

/**
 * The channel screen as the app starts it, on the stub server's sample playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelsActivityTest {

    /**
     * Set by each test; the private pageTitles, page and updateTime helpers read it.
     */
    private ChannelsActivity activity;

    /** Starts the app as Android does, on the stub server's playlist, its pages in this appearance. */
    public static ChannelsActivity start(String categoriesAppearance) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity is built so it is read at creation; "tabs" gives a page per
        // category and "list" a single Categories page.
        PreferenceManager.getDefaultSharedPreferences(app)
                .edit().putString("categories_appearance", categoriesAppearance).commit();
        // As new as the stub's update, so no update is downloaded (it is once per process).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        // setup takes the activity through create, start and resume.
        ChannelsActivity activity = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the background loads have been quiet for a while. */
    public static void settle() throws Exception {
        // Loaders run on a private pool inside androidx's ModernAsyncTask, reached by reflection
        // so their active count can be checked.
        Field loaders = Class.forName("androidx.loader.content.ModernAsyncTask")
                .getDeclaredField("THREAD_POOL_EXECUTOR");
        loaders.setAccessible(true);
        // Caps the wait at 20 seconds, so a load that never goes quiet ends the loop instead of
        // hanging.
        long end = System.currentTimeMillis() + 20_000;
        // Ten consecutive quiet checks are needed, about one second of calm at 100 ms each.
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            // Busy while the main looper has pending work or either pool is running a task.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || ((ThreadPoolExecutor) loaders.get(null)).getActiveCount() > 0;
            // Advances the looper's clock by 100 ms so delayed posts run, then sleeps in real time
            // so background threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            // Any busy check resets the count; for example, quiet, quiet, busy leaves 0 and needs
            // ten more.
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Launches the activity that this one started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        // Consumes the recorded intent; if nothing was started it is null and getComponent fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component, so the caller's T must match it or the
        // assignment at the call site fails with a cast error.
        T next = (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
        settle();
        return next;
    }

    /** Opens Settings from the channel screen's menu. */
    public static SettingsActivity settings(ChannelsActivity channels) throws Exception {
        shadowOf(channels).clickMenuItem(R.id.menu_settings);
        return next(channels);
    }

    /** The shown view with this text under root, or null. */
    public static View find(View view, String text) {
        // Only shown TextViews whose whole text equals the given text match, and TextView
        // subclasses such as Button count too.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        // Depth first in child order, so the first match wins when several views carry the same
        // text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps the shown view with this text, in the shown dialog if there is one, as a finger would. */
    public static void click(Activity activity, String text) throws Exception {
        // Runs posted work first so that a dialog opened by the previous step is already showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is used only if it is showing and holds the text; otherwise the activity's
        // window is searched.
        boolean inDialog = dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
        click(inDialog ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), text);
    }

    /** Taps the shown view with this text under root through its clickable parent, or its list's row. */
    public static void click(View root, String text) throws Exception {
        // If the text is not found, view is null and the loop fails.
        View view = find(root, text);
        // Climbs to the nearest clickable ancestor or stops at a list row, a direct child of an
        // AdapterView, which is not clickable itself.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.isClickable()) {
            view.performClick();
        } else {
            // Rows of an AdapterView are tapped through the list, with the row's position and item
            // id, as a real tap would be.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        // Waits for whatever the tap started before returning.
        settle();
    }

    private List<String> pageTitles() {
        ViewPager pager = activity.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        // Asks the adapter for every title, including pages not yet created.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    /** Shows the page at this position and returns it, its channel list laid out. */
    public static ChannelsRecyclerFragment page(FragmentActivity activity, int position) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        // false switches pages at once, with no smooth scroll left running.
        pager.setCurrentItem(position, false);
        settle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The shown page is the resumed fragment with a user-visible hint; neighbouring pages
            // are resumed too.
            if (f instanceof ChannelsRecyclerFragment && f.isResumed() && f.getUserVisibleHint()) {
                layout(((ChannelsRecyclerFragment) f).getRecyclerView());
                return (ChannelsRecyclerFragment) f;
            }
        }
        throw new AssertionError("No channel page at " + position);
    }

    /** Lays the list out on the phone's width, tall enough for every row. */
    public static void layout(View list) {
        // 720 pixels is the 360 dp width at xhdpi; a height of 4000 pixels lets RecyclerView
        // create a child for each of the sample's rows, but rows beyond that height would be
        // missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }

    private ChannelsRecyclerFragment page(int position) throws Exception {
        return page(activity, position);
    }

    /** The channel names of a page's rows. */
    public static List<String> rows(ChannelsRecyclerFragment page) {
        RecyclerView list = page.getRecyclerView();
        layout(list);
        List<String> names = new ArrayList<>();
        // Child order follows layout order, so names come out in displayed order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    @Test
    public void startLoadsThePlaylistIntoCategoryTabs() throws Exception {
        activity = start("tabs");
        // Favorites and All channels come first, then one page per category in playlist order.
        assertEquals(List.of("Favorites", "All channels", "News", "Sports", "Kids"), pageTitles());
        assertEquals(List.of("News 24", "World Report", "Sport One", "Football TV", "Cartoon Time", "Kids Club", "Retro Kids"),
                rows(page(1)));
        // Page 3 is Sports with its two channels.
        assertEquals(List.of("Sport One", "Football TV"), rows(page(3)));
    }

    @Test
    public void autoplayOpensTheFirstChannelOnAColdStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoplay", true).commit();
        activity = start("tabs");
        // Autoplay starts VideoActivity during start, so it is already recorded on the
        // application.
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        // The channel is rebuilt from the intent's extras, which shows the player gets the first
        // channel.
        assertEquals("News 24", StreamItem.fromIntent(player, app).getChannel().getName());
    }

    @Test
    public void listModeHasOneCategoriesPageAndBackStaysOnIt() throws Exception {
        activity = start("list");
        assertEquals(List.of("Favorites", "All channels", "Categories"), pageTitles());
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2, false);
        settle();
        activity.onBackPressed();
        // On the Categories page Back does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPlaylistThatIsNotM3uShowsTheFormatError() throws Exception {
        activity = start("list");
        // runOnUiThread hands the saved playlist to the activity on the main thread.
        PlaylistStore.getInstance(activity).savePlaylist(
                Playlist.builder().setUrl("https://playlists.example/invalid.m3u8"), 3,
                playlist -> activity.runOnUiThread(() -> activity.setPlaylist(playlist)));
        settle();
        TextView status = activity.findViewById(R.id.status_message);
        assertTrue(status.isShown());
        // The status text doubles as the failure message.
        assertTrue(status.getText().toString(), status.getText().toString()
                .contains(activity.getString(R.string.invalid_file_format)));
    }

    @Test
    public void sortByNameReordersTheRows() throws Exception {
        activity = start("tabs");
        // The page is fetched before sorting; rows(all) lays the same fragment out again
        // afterwards.
        ChannelsRecyclerFragment all = page(1);
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
        settle();
        // Alphabetical by channel name.
        assertEquals(List.of("Cartoon Time", "Football TV", "Kids Club", "News 24", "Retro Kids", "Sport One", "World Report"),
                rows(all));
    }

    @Test
    public void favoritesToggleFromTheContextMenuFillsTheFavoritesPage() throws Exception {
        activity = start("tabs");
        // Child 2 is Sport One; the long click opens its channel menu.
        page(1).getRecyclerView().getChildAt(2).performLongClick();
        click(activity, activity.getString(R.string.channel_option_add_to_favorites));
        assertEquals(List.of("Sport One"), rows(page(0)));
    }

    @Test
    public void aCategoryOpensItsOwnScreen() throws Exception {
        activity = start("list");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        settle();
        // The label's parent is the category row, which also holds the count.
        View sports = (View) find(activity.getWindow().getDecorView(), "Sports").getParent();
        assertEquals("2 channels", ((TextView) sports.findViewById(R.id.count)).getText().toString());
        // Tapping the category starts its own screen, titled with its name.
        click(activity, "Sports");
        assertEquals("Sports", next(activity).getTitle().toString());
    }

    @Test
    public void optionsMenuRefreshesAndOpensSettingsWithTheExtras() throws Exception {
        activity = start("list");
        long loaded = updateTime();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        // A forced refresh rereads the playlist and stores a later update time.
        assertTrue(updateTime() > loaded);

        activity.getIntent().putExtra("from", "launcher");
        // Extras of the channel screen's intent are passed on to Settings.
        assertEquals("launcher", settings(activity).getIntent().getStringExtra("from"));
    }

    /** When the playlist's channels were last read from its server. */
    private long updateTime() {
        // Selects the sample playlist by its URL.
        try (Cursor c = activity.getContentResolver().query(ChannelsProvider.getInstance().getPlaylistsUri(),
                new String[]{"update_time"}, "url=?", new String[]{"https://playlists.example/tv.m3u8"}, null)) {
            // Fails if the playlist was never stored.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void mobileNetworkShowsTheNoWifiWarning() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected mobile network, the case that triggers the warning.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // The warning shows once per process; earlier tests in this process may have had it.
        Field warned = ConnectionChecker.class.getDeclaredField("warned");
        // The once-per-process flag is a private static field, cleared by reflection so this test
        // sees the warning.
        warned.setAccessible(true);
        ((AtomicBoolean) warned.get(null)).set(false);
        activity = start("list");
        // The warning is a NoWifiDialogFragment added to the activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NoWifiDialogFragment));
    }

    @Test
    public void aLocalPlaylistFileLoadsOnceStorageAccessIsGivenInTheSystemSettings() throws Exception {
        activity = start("list");
        File file = new File(activity.getFilesDir(), "local.m3u");
        try (FileWriter out = new FileWriter(file)) {
            // A minimal M3U with one channel in the Local group.
            out.write("#EXTM3U\n#EXTINF:-1 group-title=\"Local\",Home Channel\nhttp://127.0.0.1/home.ts\n");
        }
        // A local path in place of a URL makes the load need storage access.
        PlaylistStore.getInstance(activity).savePlaylist(Playlist.builder().setUrl(file.getPath()), 3,
                playlist -> activity.runOnUiThread(() -> activity.setPlaylist(playlist)));
        settle();
        TextView status = activity.findViewById(R.id.status_message);
        // The status names the file that could not be read yet.
        assertTrue(status.getText().toString().contains(file.getPath()));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Refused: the snackbar leads to the system settings, where the user gives the access.
        activity.onRequestPermissionsResult(PermissionCallback.Files.getRequestCode(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        // After the refusal, a snackbar explains that storage access is needed.
        assertTrue(find(activity.getWindow().getDecorView(),
                activity.getString(R.string.storage_permission_required_to_access_files)) != null);
        // The snackbar action opens the system settings for a result.
        click(activity, activity.getString(R.string.system_settings));
        // Granted before the result comes back, as if the user had done it there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The returning result makes the screen retry the load.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        settle();
        // The reloaded playlist now shows its single channel on All channels.
        assertEquals(List.of("Home Channel"), rows(page(1)));
    }
}
