/*
 * Shows a playlist's channels in a ViewPager. PlaylistLoader fetches the playlist and reports to
 * onLoaded or onError. onLoaded restarts loader 44, whose callbacks pass the category list to
 * onChannelsLoaded. That list is published through channelsData, which the current pager adapter
 * observes. The adapter is a list layout or a per-category tab layout chosen from preferences, and
 * it is rebuilt when that preference changes. A status view replaces the pages on errors and empty
 * results. Playlists stored as files wait for storage permission. The last selected channel group
 * is saved on page changes and restored when pages appear.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import free.shams.tv.R;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.categories.CategoryItem;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.chromecast.ChromecastBarController;
import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.dialog.NoWifiDialogFragment;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.loader.PlaylistLoader;
import ru.bellevio.android.iptv.common.reporting.ErrorReporter;
import ru.bellevio.android.iptv.common.updates.InstallUpdateDialogFragment;
import ru.bellevio.android.iptv.common.updates.UpdateDownloadListener;
import ru.bellevio.android.iptv.common.updates.UpdateManager;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.ConnectionChecker;
import ru.bellevio.android.iptv.common.util.DeviceUtils;
import ru.bellevio.android.iptv.common.util.PermissionSnackbar;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;
import ru.bellevio.android.iptv.common.util.StoragePermissionHelper;

public abstract class AbstractChannelsActivity extends PagerActivity
        implements PinCodeHost, UpdateDownloadListener, PlaylistLoader.Callback, CategoriesFragment.ChannelsHost {

    private static final String TAG = AbstractChannelsActivity.class.getSimpleName();
    /**
     * Static, so it outlives a single activity instance. It holds the playlist id whose
     * restored-result toast was last shown, or -1, so the toast appears once per playlist.
     */
    private static long lastErrorId = -1;
    /**
     * Used for normal loads. Its onGranted resumes loading without force.
     */
    private final PermissionSnackbar filePermission = new FilePermission(false);
    /**
     * Used for forced loads. Its onGranted resumes loading with force.
     */
    private final PermissionSnackbar updateFilePermission = new FilePermission(true);
    /**
     * Chooses in onChannelsLoaded whether the status view is shown instead of updating the pages.
     * It is saved and restored across recreation.
     */
    protected boolean playlistEmpty;
    private final PlaylistLoaderCallbacks loaderCallbacks = new PlaylistLoaderCallbacks();
    private PagerAdapterBase pagerAdapter;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private boolean tvgSourcesChanged;
    private ConnectionChecker connectionChecker;
    private PageChangeListener pageChangeListener = new PageChangeListener();
    private ChromecastBarController chromecastBar;

    /**
     * Holds the latest category list. Only the current pager adapter observes it;
     * setupPagerAdapter moves the observer when the adapter is replaced.
     */
    private final MutableLiveData channelsData = new MutableLiveData();

    /**
     * restartLoader drops any previous run of loader 44 and queries again, so a changed playlist
     * id or preference takes effect even if channels were already loaded.
     */
    private void reloadChannels() {
        LoaderManager.getInstance(this).restartLoader(44, null, loaderCallbacks);
    }

    /**
     * With force set, forceLoad is used instead of startLoading, and the loader is also told about
     * the force flag beforehand.
     */
    private void startLoading(boolean force) {
        getStatusView().hide();
        showProgress(true);
        playlistLoader.setForce(force);
        if (force) {
            playlistLoader.forceLoad();
        } else {
            playlistLoader.startLoading();
        }
    }

    /**
     * Does nothing without a playlist or URL. A file location without storage permission stops at
     * a status message and a permission request, and the helper's onGranted later calls
     * startLoading with the same force value.
     */
    private void loadPlaylist(boolean force) {
        if (playlist == null || playlist.getUrl() == null) {
            return;
        }
        PermissionSnackbar permission = force ? updateFilePermission : filePermission;
        permission.prepare();

        LoadState.reset();
        String location = playlist.getUrl();
        if (AppUtils.isFilePath(location) && !permission.isGranted()) {
            String message = String.format(getString(R.string.cannot_load_playlist_from_file), location);
            getStatusView().setMessage(message, false, false);
            permission.request();
        } else {
            startLoading(force);
        }
    }

    /**
     * Returns early when the adapter has no page for the saved group (position -1). When the pager
     * is already on that page, onPageSelected will not fire, so the listener is given the position
     * directly; the next page switch then counts as a real change.
     */
    private void restoreSelectedPage(ViewPager pager) {
        ChannelGroup group = AppPreferences.get(this).getLastChannelGroup();
        int position = pagerAdapter.getPosition(group);
        if (position != -1) {
            if (pager.getCurrentItem() != position) {
                pager.setCurrentItem(position, false);
            } else {
                pageChangeListener.setPosition(position);
            }
        }
    }

    /**
     * Returns false, leaving everything in place, when the existing adapter already matches the
     * tabs preference. Otherwise it swaps the observer and listener over to a new adapter and
     * returns true. Saved state goes only to an adapter of the kind that saved it. For example,
     * state saved in list mode with tabs now on gives the TabsPagerAdapter a null bundle.
     */
    private boolean setupPagerAdapter(Bundle state) {
        ViewPager pager = getViewPager();

        final boolean tabs = AppPreferences.get(this).isCategoriesAsTabs();

        if (pagerAdapter != null) {
            // If user doesn't change the type of adapter we shouldn't refresh it
            if (tabs == (pagerAdapter instanceof TabsPagerAdapter)) {
                return false;
            }
            channelsData.removeObserver(pagerAdapter);
            pager.removeOnPageChangeListener(pageChangeListener);
        }

        pageChangeListener = new PageChangeListener();
        pager.addOnPageChangeListener(pageChangeListener);

        boolean categoriesAsTabs = state != null ? state.getBoolean("categoriesAsTabs") : tabs;

        if (tabs) {
            Runnable onAdapterLoaded = null;
            if (state == null) {
                // Reset selected page only on cold start
                onAdapterLoaded = () -> restoreSelectedPage(pager);
            }
            pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), useTabs(),
                    onAdapterLoaded, categoriesAsTabs ? state : null);
            getTabLayout().setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            pagerAdapter = new ListPagerAdapter(getSupportFragmentManager(), useTabs(),
                    categoriesAsTabs ? null : state);
            getTabLayout().setTabMode(TabLayout.MODE_FIXED);
        }

        pager.setAdapter(pagerAdapter);

        if (!tabs && state == null) {
            restoreSelectedPage(pager);
        }

        channelsData.observe(this, pagerAdapter);

        return true;
    }

    @Override
    protected boolean isBackAllowed() {
        // On the categories page, back is refused except on a television device.
        return !pagerAdapter.getCategory(getViewPager().getCurrentItem()).isCategories()
                || DeviceUtils.isTelevision(this);
    }

    @Override
    public void onResumeRefresh() {
        reloadChannels();
        super.onResumeRefresh();
    }

    @Override
    protected void initialize(Bundle state) {
        // On recreation, the saved playlist is restored and a fresh loader is built, with the old
        // loader's callback cleared first, before the base class initializes.
        if (state != null) {
            playlist = state.getParcelable("playlist");
            if (playlistLoader != null) {
                playlistLoader.setCallback(null);
                playlistLoader = null;
            }
            playlistLoader = new PlaylistLoader(this, this, playlist);
            tvgSourcesChanged = state.getBoolean("tvgSourcesChanged");
            playlistEmpty = state.getBoolean("isPlaylistEmpty");
            reloadChannels();
        }

        super.initialize(state);

        connectionChecker = new ConnectionChecker(this);
        setupPagerAdapter(state);

        getTabLayout().setupWithViewPager(getViewPager());

        getStatusView().setOnRefreshClickListener(this::onRefreshClick);
        getStatusView().setOnEditClickListener(v -> openPlaylistEditor());

        UpdateManager.register(this);
        chromecastBar = new ChromecastBarController(this, state);
    }

    @Override
    protected void refreshAdapter() {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Only Wi-Fi or Ethernet counts as a suitable network. No active network, or any other type,
     * shows the dialog unless the connection checker suppresses the warning.
     */
    protected void checkNetworkAndWarn() {
        if (AppPreferences.get(this).isWifiWarningEnabled()) {
            ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            boolean wifi = false;
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                int type = netInfo.getType();
                wifi = type == ConnectivityManager.TYPE_WIFI
                        || type == ConnectivityManager.TYPE_ETHERNET;
            }

            if (!wifi && !connectionChecker.isWarningSuppressed()) {
                AppUtils.showDialog(getSupportFragmentManager(), new NoWifiDialogFragment());
            }

        }
    }

    /**
     * Each fragment is bound to the current playlist id and the given group. A layout value
     * outside the three cases throws.
     */
    protected ChannelsRecyclerFragment createFragment(ChannelGroup group, AppPreferences.LayoutType layout) {
        ChannelsRecyclerFragment fragment;
        switch (layout) {
            case List:
                fragment = new ChannelListFragment();
                break;
            case Grid:
                fragment = new ChannelGridFragment();
                break;
            case Tile:
                fragment = new ChannelTileFragment();
                break;
            default:
                throw new UnsupportedOperationException("Unknown view mode");
        }
        fragment.setPlaylistArguments(getPlaylistId(), group, true);
        return fragment;
    }

    protected void reloadPlaylist() {
        loadPlaylist(true);
        // Clearing the id lets a later restored result show its toast again, even for the same
        // playlist.
        lastErrorId = -1;
    }

    @Override
    public LiveData getChannelsData() {
        return this.channelsData;
    }

    protected Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public long getPlaylistId() {
        // Returns -1 while no playlist is set. Adapters and the channels loader receive this value
        // too.
        return playlist == null
                ? -1
                : playlist.getId();
    }

    protected boolean useTabs() {
        return true;
    }

    @Override
    public void onLoaded(PlaylistLoader.LoadResult result) {
        // The "no channels" text is set in advance, so it is ready if onChannelsLoaded decides to
        // show the status view.
        getStatusView().setMessage(getString(R.string.no_channels), false, true);

        if (result.isRestored()) {
            // For example, two restored results in a row for playlist 7 give one toast. A
            // non-restored result resets the id, so a later restored one shows it again.
            if (lastErrorId != result.getPlaylistId()) {
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.failed_to_refresh_playlist, Toast.LENGTH_LONG).show();
                }
                lastErrorId = result.getPlaylistId();
            }
        } else {
            lastErrorId = -1;
        }

        UpdateManager.check(this);

        playlistEmpty = result.isReloaded();
        // Channel data is queried again only after the playlist itself has been loaded.
        reloadChannels();
    }

    public void onRefreshClick(View v) {
        loadPlaylist(false);
    }

    /**
     * The LiveData update reaches the adapter's onChanged with the adapter's stored playlist id.
     * The direct updateData call then passes the activity's current id, so an adapter left on an
     * old playlist refreshes.
     */
    protected void onChannelsLoaded(List<CategoryItem> categories) {
        channelsData.setValue(categories);
        showProgress(false);

        if (playlistEmpty) {
            getStatusView().show();
        } else {
            getStatusView().hide();
            if (pagerAdapter != null) {
                pagerAdapter.updateData(getPlaylistId(), categories);
            }
        }
    }

    public final void setPlaylist(Playlist playlist) {
        // Acts only when the playlist is null, differs from the current one, or the tvg-sources
        // flag is set. Setting an equal playlist again is otherwise ignored.
        if (playlist == null || !playlist.equals(this.playlist) || tvgSourcesChanged) {

            // The saved page is reselected only when switching between two different non-null
            // playlists.
            if (this.playlist != null && playlist != null && !playlist.equals(this.playlist)) {
                restoreSelectedPage(getViewPager());
            }

            AppContainer.getInstance().setPlaylist(playlist);
            this.playlist = playlist;
            // The old loader's callback is cleared so its late results cannot reach this activity.
            if (playlistLoader != null) {
                playlistLoader.setCallback(null);
                playlistLoader = null;
            }
            playlistLoader = new PlaylistLoader(this, this, playlist);

            String error = null;
            if (playlist != null && playlist.getUrl() != null) {
                String playlistUrl = playlist.getUrl();
                // case-insensitive search for the blocked host in the playlist address
                boolean blocked = false;
                // Checks each start index from the last one with room for the 16-character host
                // down to 0. A URL shorter than 16 characters starts at a negative index, so the
                // loop never runs.
                for (int i = playlistUrl.length() - 16; i >= 0; i--) {
                    if (playlistUrl.regionMatches(true, i, "api.skysignal.tv", 0, 16)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    error = getResources().getString(R.string.content_blocked);
                }
            } else {
                error = getResources().getString(R.string.no_channels);
            }

            // When an error was found, progress is hidden and the menu is rebuilt; nothing is
            // loaded.
            if (error != null) {
                showProgress(false);
                PagerActivity.StatusView statusView = getStatusView();
                statusView.setMessage(error, false, true);
                statusView.show();
                invalidateOptionsMenu();
            } else {
                loadPlaylist(false);
            }

            tvgSourcesChanged = false;
        }
    }

    protected void openPlaylistEditor() {
        Class playlistActivityClass = ((IptvApplication)getApplication()).getPlaylistActivityClass();
        startActivity(new Intent(this, playlistActivityClass));
    }

    @Override
    public void onError(String error) {
        // Observers and the adapter both receive an empty list, and playlistEmpty is set so the
        // status view with the error stays up.
        channelsData.setValue(Collections.emptyList());
        getStatusView().setMessage(error, true, true);
        UpdateManager.check(this);
        playlistEmpty = true;
        pagerAdapter.updateData(getPlaylistId(), Collections.<CategoryItem>emptyList());
        showProgress(false);
        getStatusView().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed to both helpers; the request code is given so each can match its
        // own request.
        filePermission.onActivityResult(requestCode);
        updateFilePermission.onActivityResult(requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        chromecastBar.inflateCastMenu(getMenuInflater(), menu);
        return isMenuAvailable() && super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        UpdateManager.unregister(this);
        chromecastBar.destroy();
        channelsData.removeObserver(pagerAdapter);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        filePermission.onRequestPermissionsResult(requestCode, grantResults);
        updateFilePermission.onRequestPermissionsResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // A visible status view means the last attempt did not show channels, so returning to the
        // activity retries a normal load.
        if (getStatusView().isShown()) {
            loadPlaylist(false);
        }
        super.onResume();
        chromecastBar.registerCastListener();
    }

    @Override
    protected void onPause() {
        chromecastBar.unregisterCastListener();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("playlist", playlist);
        outState.putBoolean("tvgSourcesChanged", tvgSourcesChanged);
        // Records the adapter kind so setupPagerAdapter hands the adapter state only to the same
        // kind after recreation.
        outState.putBoolean("categoriesAsTabs", pagerAdapter instanceof TabsPagerAdapter);
        outState.putBoolean("isPlaylistEmpty", playlistEmpty);
        pagerAdapter.saveState(outState);
        chromecastBar.saveState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Channels are queried again only once data has arrived and the key is one that
        // PreferenceKeys says affects channels.
        if (channelsData.getValue() != null && PreferenceKeys.affectsChannels(key)) {
            reloadChannels();
        }

        // Only the categories appearance key can rebuild the adapter. The pager is notified only
        // when setupPagerAdapter actually installed a new one.
        if ("categories_appearance".equals(key) && setupPagerAdapter(null)) {
            getViewPager().getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onUpdateDownloaded(File file) {
        DialogsLifecycle dialogs = getDialogs();
        InstallUpdateDialogFragment dialogFragment = new InstallUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("apk_file", file.getAbsolutePath());
        dialogFragment.setArguments(args);
        dialogs.show(dialogFragment);
    }

    /**
     * Keeps the fragments created at each position, so the page listener can reach the page being
     * left. Returning POSITION_NONE from getItemPosition makes every notifyDataSetChanged rebuild
     * all pages.
     */
    private abstract static class PagerAdapterBase
            extends FragmentStatePagerAdapter implements Observer {

        private final SparseArray fragments = new SparseArray();

        protected PagerAdapterBase(FragmentManager fm) {
            super(fm);
        }

        Fragment getFragment(int position) {
            return (Fragment)fragments.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /*
         * Ensure that all fragments will be refreshed when adapter is changed.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            fragments.put(position, object);
            return object;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            finishUpdate(container);
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            // A NullPointerException from the base finishUpdate is reported instead of crashing
            // the activity.
            try {
                super.finishUpdate(container);
            } catch (NullPointerException e) {
                ErrorReporter.getInstance().report(TAG, e);
            }
        }

        public abstract void updateData(long playlistId, List<CategoryItem> data);

        abstract int getPosition(ChannelGroup group);

        abstract ChannelGroup getCategory(int position);

        public abstract void saveState(@NonNull Bundle outState);
    }

    /**
     * Bridges loader 44 to the activity. A reset publishes an empty list, so pages and observers
     * drop their old data.
     */
    private class PlaylistLoaderCallbacks extends ChannelsLoader {

        private PlaylistLoaderCallbacks() {
            super(false);
        }

        @Override
        protected Context getLoaderContext() {
            return AbstractChannelsActivity.this;
        }

        @Override
        protected long getPlaylistId() {
            return AbstractChannelsActivity.this.getPlaylistId();
        }

        @Override
        protected void onLoaded(List<CategoryItem> data) {
            AbstractChannelsActivity.this.onChannelsLoaded(data);

        }

        @Override
        protected void onReset() {
            AbstractChannelsActivity.this.onChannelsLoaded(Collections.emptyList());
        }
    }

    /**
     * Pages are Favorites, then All channels when hasTabs is set, then a single categories page
     * while the data is non-empty. For example, with hasTabs and categories present, getCount
     * returns 3; with neither it returns 1.
     */
    private class ListPagerAdapter extends PagerAdapterBase {

        private final int tabCount;
        private boolean showCategories = true;
        private long playlistId = -1;

        ListPagerAdapter(FragmentManager fm, boolean hasTabs, Bundle state) {
            super(fm);
            tabCount = hasTabs ? 2 : 1;
            if (state != null) {
                showCategories = state.getBoolean("list_show_categories");
                playlistId = state.getLong("list_playlist_id");
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int title;
            if (position < tabCount) {
                title = position == 0 ? R.string.favorites : R.string.all_channels;
            } else {
                title = R.string.categories;
            }
            return getString(title);
        }

        @Override
        public void onChanged(Object data) {
            @SuppressWarnings("unchecked")
            List<CategoryItem> categories = (List<CategoryItem>) data;
            updateData(playlistId, categories);
        }

        @Override
        public void updateData(long playlistId, List<CategoryItem> data) {
            // A null list is ignored. Pages are rebuilt only when category visibility or the
            // playlist id changes.
            if (data == null) {
                return;
            }
            boolean showCategories = !data.isEmpty();
            if (showCategories != this.showCategories
                    || this.playlistId != playlistId) {
                this.showCategories = showCategories;
                this.playlistId = playlistId;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return tabCount + (showCategories ? 1 : 0);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            if (position < tabCount) {
                if (position == 0) {
                    return createFragment(ChannelGroup.favorites(), getLayoutType());
                }
                if (position == 1) {
                    return createFragment(ChannelGroup.all(), getLayoutType());
                }
            }
            return new CategoriesFragment();
        }

        /**
         * All channels has no page without the second tab (-1). Every group other than Favorites
         * and All maps to the categories page, or to -1 while it is hidden.
         */
        @Override
        int getPosition(ChannelGroup group) {
            if (group.isFavorites()) {
                return 0;
            }
            int position = -1;
            if (group.isAll()) {
                if (tabCount == 2) {
                    position = 1;
                }
            } else {
                if (showCategories) {
                    position = tabCount;
                }
            }
            return position;
        }

        @Override
        ChannelGroup getCategory(int position) {
            if (position < tabCount) {
                if (position == 0) {
                    return ChannelGroup.favorites();
                }
                if (position == 1) {
                    return ChannelGroup.all();
                }
            }
            return ChannelGroup.categories();
        }

        @Override
        public void saveState(@NonNull Bundle outState) {
            outState.putBoolean("list_show_categories", showCategories);
            outState.putLong("list_playlist_id", playlistId);
        }
    }

    /**
     * Shows a page for each category name after the leading pages. startPosition is the number of
     * leading pages, 2 or 1. For example, with hasTabs off and three categories, startPosition is
     * 1, getCount is 4, and position 1 is the first category.
     */
    private class TabsPagerAdapter extends PagerAdapterBase {

        private String[] categories = new String[0];
        private long playlistId;
        private int startPosition = 2;
        private Runnable onDataReady;
        private final boolean hasTabs;

        TabsPagerAdapter(FragmentManager fm, boolean hasTabs,
                         Runnable onDataReady, Bundle state) {
            super(fm);
            this.hasTabs = hasTabs;
            this.onDataReady = onDataReady;
            if (state != null) {
                playlistId = state.getLong("tabs_playlist_id");
                categories = state.getStringArray("tabs_categories");
                if (categories == null) {
                    categories = new String[0];
                }
                startPosition = state.getInt("tabs_start_position");
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int startRegularPage = startPosition;
            CharSequence title;

            if (position < startRegularPage) {
                if (position == 0) {
                    title = getString(R.string.favorites);
                } else if (position == 1) {
                    title = getString(R.string.all_channels);
                } else {
                    title = categories[position - startRegularPage];
                }
            } else {
                title = categories[position - startRegularPage];
            }

            return title;
        }

        @Override
        public void onChanged(Object data) {
            @SuppressWarnings("unchecked")
            List<CategoryItem> categories = (List<CategoryItem>) data;
            updateData(playlistId, categories);
        }

        @Override
        public void updateData(long playlistId, List<CategoryItem> data) {
            // Only category names are compared, so a data change that keeps the same names in the
            // same order for the same playlist rebuilds nothing.
            String[] categories;
            if (data != null) {
                categories = new String[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    categories[i] = data.get(i).getGroup().getCategoryName();
                }
            } else {
                categories = new String[0];
            }

            if (!Arrays.equals(categories, this.categories)
                    || this.playlistId != playlistId) {
                this.playlistId = playlistId;
                this.categories = categories;
                // Favorites and all channels take two leading pages unless there are
                // categories and the flag is off, then only favorites leads
                startPosition = (categories.length == 0 || hasTabs) ? 2 : 1;
                notifyDataSetChanged();
            }

            // The ready callback runs once, after the first data, whether or not the pages
            // changed. It is then dropped.
            if (onDataReady != null) {
                onDataReady.run();
                onDataReady = null;
            }
        }

        @Override
        public int getCount() {
            return startPosition + categories.length;
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            return createFragment(getCategory(position), getLayoutType());
        }

        /**
         * For example, with startPosition 2 and categories News and Sports: Sports gives 3, All
         * gives 1, the categories group gives 2, and an unknown name gives -1. With startPosition
         * 1, All gives -1.
         */
        @Override
        int getPosition(ChannelGroup group) {
            if (group.isFavorites()) {
                return 0;
            }
            int startRegularPage = startPosition;
            int pos = -1;
            if (startRegularPage == 2) {
                pos = 1; // All category with two tabs
            }
            if (group.isCategories()) {
                pos = categories.length > 0 ? startRegularPage : pos;
            } else if (!group.isAll()) {
                pos = -1;
                for (int i = 0; i < categories.length; i++) {
                    if (categories[i].equals(group.getCategoryName())) {
                        pos = startRegularPage + i;
                        break;
                    }
                }
            }
            return pos;
        }

        @Override
        ChannelGroup getCategory(int position) {
            if (position < startPosition) {
                if (position == 0) {
                    return ChannelGroup.favorites();
                }
                if (position == 1) {
                    return ChannelGroup.all();
                }
            }
            // Positions at or after startPosition index the category names directly.
            return ChannelGroup.category(categories[position - startPosition]);
        }

        @Override
        public void saveState(@NonNull Bundle outState) {
            outState.putLong("tabs_playlist_id", playlistId);
            outState.putStringArray("tabs_categories", categories);
            outState.putInt("tabs_start_position", startPosition);
        }
    }

    /**
     * The force flag of a resumed load comes from isUpdate. A denial puts the status view back on
     * screen.
     */
    private class FilePermission extends StoragePermissionHelper {

        private final boolean isUpdate;

        FilePermission(boolean isUpdate) {
            super(AbstractChannelsActivity.this, PermissionCallback.Files);
            this.isUpdate = isUpdate;
        }

        @Override
        protected void onGranted() {
            super.onGranted();
            startLoading(isUpdate);
        }

        @Override
        protected void onDenied() {
            super.onDenied();
            getStatusView().show();
        }

        @Override
        protected Snackbar createSnackbar() {
            return Snackbar.make(getViewPager(), R.string.storage_permission_required_to_access_files, Snackbar.LENGTH_INDEFINITE);
        }
    }

    /**
     * The position is -1 until the first selection. That first selection only records where the
     * pager is. Later selections end the action mode on the page being left and save the new
     * page's group as the last channel group.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private int position = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onPageSelected(int newPosition) {
            if (position != -1) {
                Fragment oldPage = pagerAdapter.getFragment(position);
                if (oldPage instanceof ChannelsRecyclerFragment) {
                    ChannelsRecyclerFragment oldFragment = (ChannelsRecyclerFragment) oldPage;
                    oldFragment.finishActionMode();
                }

                ChannelGroup group = pagerAdapter.getCategory(newPosition);
                AppPreferences.get(AbstractChannelsActivity.this).setLastChannelGroup(group);
            }

            this.position = newPosition;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
