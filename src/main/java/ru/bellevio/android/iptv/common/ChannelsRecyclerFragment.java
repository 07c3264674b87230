/*
 * Shows one playlist's channels as a list, narrowed by a category and an optional text filter, and
 * lets the user play, favorite, lock, open the EPG for, or re-icon channels. Arguments are read in
 * onCreate. onAttach binds the host activity as a PinCodeHost. onViewCreated wires the subclass's
 * adapter and starts cursor loader 0. Changes to the filter, playlist id, sort order or
 * channel-list preferences restart that loader. Both the single-row context menu and the
 * multi-select action mode send their items through handleMenuItem with a list of adapter
 * positions. In action mode the selection lives only in the rows' selected state, which
 * getSelectedPositions reads back.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.parent.ParentControl;
import ru.bellevio.android.iptv.common.parent.ParentControlHelper;
import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.playback.UrlSchemes;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;
import ru.bellevio.android.iptv.common.reporting.ErrorReporter;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;
import ru.bellevio.android.iptv.common.util.ParentLock;
import ru.bellevio.android.iptv.common.util.SelectionState;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelViewHolder;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;
import ru.bellevio.android.iptv.common.widget.recycler.ManualSortController;

/**
 * Subclasses supply the adapter and layout type. The fragment listens to the default shared
 * preferences from onCreate until onDestroy.
 */
public abstract class ChannelsRecyclerFragment extends RecyclerListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = ChannelsRecyclerFragment.class.getSimpleName();

    /**
     * Bundle keys written by setPlaylistArguments and read by loadArguments. The playlist key is
     * also used when saving instance state.
     */
    private static final String ARG_PLAYLIST_ID = "playlist_id";
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_FAVORITES = "favorites";
    private static final String ARG_SHOW_FAVORITE_TIP = "show_favorites_tip";

    /**
     * Item ids for the context and action-mode menus, matched by the switch in handleMenuItem.
     * Only the context menu gets MENU_PLAY.
     */
    private static final int MENU_PLAY = 0;
    private static final int MENU_FAVORITES = 1;
    private static final int MENU_PARENT_CONTROL = 2;
    private static final int MENU_EPG = 3;
    private static final int MENU_CHANGE_ICON = 4;

    /**
     * Maps options-menu item ids to sort orders. A null lookup in onOptionsItemSelected marks an
     * item as not a sort item.
     */
    private static final SparseArray<AppPreferences.SortOrder> SORT_MODES = new SparseArray<>();

    static {
        SORT_MODES.put(R.id.menu_sort_by_manual, AppPreferences.SortOrder.Manual);
        SORT_MODES.put(R.id.menu_sort_by_number, AppPreferences.SortOrder.Number);
        SORT_MODES.put(R.id.menu_sort_by_name, AppPreferences.SortOrder.Name);
        SORT_MODES.put(R.id.menu_sort_by_url, AppPreferences.SortOrder.Url);
    }

    /**
     * After onAttach this is the host wrapped in ParentalControlChannelPlayDecorator, so plays and
     * every other delegate call go through the decorator.
     */
    private PinCodeHost playlistDelegate;
    /**
     * Starts at -2. It is replaced from the arguments in onCreate and by the host's id in
     * onViewCreated.
     */
    private long playlistId = -2;
    /**
     * Text filter passed to the loader. It stays null until setFilter is called.
     */
    private String filter;
    /**
     * Set from the arguments, or ChannelGroup.all() when there are none. getCategory loads it
     * lazily if it is read before onCreate.
     */
    private ChannelGroup category;
    /**
     * Cached from preferences, which keep separate orders for the favorites list and for other
     * lists.
     */
    private AppPreferences.SortOrder sortOrder;
    private boolean showFavoritesTip;

    /**
     * Non-null only while the multi-select action mode is active. onDestroyActionMode clears it so
     * the next long click can start a new mode.
     */
    private ActionMode actionMode;

    /**
     * Built in onAttach from the unwrapped host activity.
     */
    private ParentControlHelper parentControlHelper;

    private final CursorLoaderCallbacks loaderCallbacks = new CursorLoaderCallbacks();

    private final ItemClickListener itemClickListener = new ItemClickListener();

    private final ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Iterated over a copy in each loader callback, so a listener may add or remove listeners
     * while being notified.
     */
    private final List<ContentListener> contentListeners = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast throws if the host activity does not implement PinCodeHost.
        playlistDelegate = (PinCodeHost) requireActivity();
        parentControlHelper = new ParentControlHelper(playlistDelegate, context, getParentFragment());

        // The wrap happens after the helper is built, so the helper keeps the raw host while this
        // fragment's own calls pass through the decorator.
        playlistDelegate = new ParentalControlChannelPlayDecorator(playlistDelegate);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Context item selections are offered to fragments in turn. A fragment that is not on
        // screen returns false so the item reaches the visible one.
        boolean visible = getUserVisibleHint() && isVisible() && getView().isShown();
        if (!visible) {
            return false;
        }

        // The context menu targets one row, so its position is wrapped in a one-element list to
        // share handleMenuItem with the action mode.
        List<Integer> selected = Collections.singletonList(((ImprovedRecyclerView.RecyclerContextMenuInfo)
                item.getMenuInfo()).position);

        if (handleMenuItem(item, selected)) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Performs the channel menu action for the given adapter positions.
     */
    private boolean handleMenuItem(@NonNull MenuItem item, List<Integer> selected) {
        switch (item.getItemId()) {
            // Play, EPG and change-icon act only on the first position. Favorites and parental
            // control act on all of them.
            case MENU_PLAY:
                playChannel(selected.iterator().next());
                return true;
            case MENU_FAVORITES:
                getAdapter().toggleFavorites(selected);
                return true;
            case MENU_PARENT_CONTROL:
                ParentLock pl = ParentControl.getLock(getContext());
                // The lock toggle is not applied here. ToggleParentControlListener applies it only
                // when the PIN dialog is accepted.
                ToggleParentControlListener listener = new ToggleParentControlListener(getAdapter().getLockSelection(selected));
                parentControlHelper.requestPinCode(pl, !pl.isEnabled(), listener, false);
                return true;
            case MENU_EPG:
                editChannel(selected.iterator().next());
                return true;
            case MENU_CHANGE_ICON:
                int selectedPosition = selected.iterator().next();
                AdapterSource adapter = getAdapter();
                final Cursor cursor = adapter.getCursorAt(selectedPosition);
                // A null cursor means the position has no row. The item is still reported as
                // handled.
                if (cursor != null) {
                    playlistDelegate.changeChannelIcon(adapter.getItemId(selectedPosition), adapter.getChannelName(cursor));
                }
                return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before category is read on the next line.
        loadArguments();

        sortOrder = getPreferences().getSortOrder(category.isFavorites());

        setHasOptionsMenu(true);
        // Paired with the unregister call in onDestroy.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Without menu info there is no row position, so no items are added.
        if (menuInfo != null) {
            ImprovedRecyclerView.RecyclerContextMenuInfo info = (ImprovedRecyclerView.RecyclerContextMenuInfo) menuInfo;

            menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.channel_option_play);

            addContextMenuItems(menu, Collections.singletonList(info.position));
        }
    }

    /**
     * Builds the favorites and lock items from the combined state of every given position. It
     * serves both the context menu and the action-mode menu. The favorites item offers "remove"
     * only when all positions are favorites. For example, with 3 rows selected of which 2 are
     * favorites, the state is not FULL and "add" is shown. The lock item appears only when none of
     * the selected channels belongs to a locked category. The EPG and change-icon items appear
     * only for a single position. The numeric order arguments place EPG first, then favorites,
     * lock and icon.
     */
    private void addContextMenuItems(Menu menu, List<Integer> positions) {
        AdapterSource adapter = getAdapter();
        if (adapter != null) {
            int textResId;
            int iconResId;
            SelectionState selectionState = AppUtils.getSelectionState(adapter.getCursor(), positions, adapter::isFavorite);
            if (selectionState != SelectionState.FULL) {
                textResId = R.string.channel_option_add_to_favorites;
                iconResId = R.drawable.ic_star_empty;
            } else {
                textResId = R.string.channel_option_remove_from_favorites;
                iconResId = R.drawable.ic_star;
            }
            MenuItem addToFavorites = menu.add(Menu.NONE, MENU_FAVORITES, 2, textResId);
            TintUtils.setIconWithTitle(addToFavorites, requireContext(), iconResId, textResId);
            addToFavorites.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            if (AppUtils.getSelectionState(adapter.getCursor(), positions,
                    cursor -> AdapterSource.isCategoryLocked(adapter, cursor)) == SelectionState.EMPTY) {
                if (AppUtils.getSelectionState(adapter.getCursor(), positions, adapter::isLocked) != SelectionState.FULL) {
                    textResId = R.string.channel_option_add_to_parentalcontrol;
                    iconResId = R.drawable.ic_lock_open;
                } else {
                    textResId = R.string.channel_option_remove_from_parentalcontrol;
                    iconResId = R.drawable.ic_lock_close;
                }
                MenuItem addToParentalControl = menu.add(Menu.NONE, MENU_PARENT_CONTROL, 3, textResId);
                TintUtils.setIconWithTitle(addToParentalControl, requireContext(), iconResId, textResId);
                addToParentalControl.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }

        // These items are added even when the adapter is null.
        if (positions.size() == 1) {
            menu.add(Menu.NONE, MENU_EPG, 1, R.string.channel_option_epg).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            if (playlistDelegate != null && playlistDelegate.isChangeIconSupported()) {
                menu.add(Menu.NONE, MENU_CHANGE_ICON, 5, R.string.channel_option_change_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // Show the sort menu only while the parent fragment is visible to the user
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && !parentFragment.getUserVisibleHint()) {
            return;
        }

        // Each sort item is checked when it matches the cached sortOrder.
        SubMenu sortMenu = menu.addSubMenu(Menu.NONE, R.id.menu_sort, 1, R.string.menu_sort);
        MenuItemCompat.setShowAsAction(sortMenu.getItem(), MenuItem.SHOW_AS_ACTION_NEVER);
        sortMenu.add(Menu.NONE, R.id.menu_sort_by_number, Menu.NONE, R.string.menu_sort_by_number)
                .setChecked(sortOrder.equals(AppPreferences.SortOrder.Number));
        sortMenu.add(Menu.NONE, R.id.menu_sort_by_name, Menu.NONE, R.string.menu_sort_by_name)
                .setChecked(sortOrder.equals(AppPreferences.SortOrder.Name));
        sortMenu.add(Menu.NONE, R.id.menu_sort_by_url, Menu.NONE, R.string.menu_sort_by_url)
                .setChecked(sortOrder.equals(AppPreferences.SortOrder.Url));
        // Only the favorites list offers the Manual order. Its title follows the date-added
        // preference, but both titles map to SortOrder.Manual.
        if (category.isFavorites()) {
            int textRes = AppPreferences.get(requireContext()).isDateAddedSort()
                    ? R.string.menu_sort_by_date_added
                    : R.string.menu_sort_by_manual;
            sortMenu.add(Menu.NONE, R.id.menu_sort_by_manual, Menu.NONE, textRes)
                    .setChecked(sortOrder.equals(AppPreferences.SortOrder.Manual));
        }
        // Makes the sort items one exclusive checkable group, so exactly the current order shows
        // as checked.
        sortMenu.setGroupCheckable(Menu.NONE, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ImprovedRecyclerView rv = getRecyclerView();

        // Favorites get an empty view with an optional tip, and named categories get their own
        // empty view. Other lists get no empty view.
        View emptyView = null;
        if (category.isFavorites()) {
            emptyView = inflater.inflate(R.layout.include_favorites_empty, container, false);
            TextView tip = emptyView.findViewById(R.id.tip);
            if (showFavoritesTip) {
                // The tip is formatted with the label of the add-to-favorites menu option.
                tip.setText(String.format(getString(R.string.favorites_tip), getString(R.string.channel_option_add_to_favorites)));
            } else {
                tip.setVisibility(View.GONE);
            }
            rv.setEmptyView(emptyView);
        } else if (category.isCategory()) {
            emptyView = inflater.inflate(R.layout.include_category_empty, container, false);
            rv.setEmptyView(emptyView);
        }

        View progressView = inflater.inflate(R.layout.container_progress, container, false);
        rv.setProgressView(progressView);
        // Progress stays visible until onLoadFinished hides it.
        rv.showProgress();

        view.setTag(category.getTitle(view.getContext()));

        return view;
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        // Detaches the adapter from the recycler view before the fragment is destroyed.
        getRecyclerView().setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Items that are not sort options map to null and fall through to super.
        AppPreferences.SortOrder newOrder = SORT_MODES.get(id);

        if (newOrder != null) {
            // A new order is saved per list type, the menu is rebuilt to move the check mark, and
            // the list is requeried in that order.
            if (sortOrder != newOrder) {
                sortOrder = newOrder;
                getPreferences().setSortOrder(newOrder, category.isFavorites());
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                    restartLoader();
                }
            } else {
                // Choosing Manual while it is already the order turns on drag reordering instead
                // of reloading.
                if (newOrder == AppPreferences.SortOrder.Manual) {
                    getAdapter().setManualSortEnabled(true);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Display mode is re-read on every resume, and the whole list is rebound so that rows use
        // it.
        getAdapter().setDisplayMode(getPreferences().getDisplayMode());
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the playlist id is saved, under the same key used by the arguments.
        outState.putLong(ARG_PLAYLIST_ID, playlistId);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String preferenceKey) {
        // This key reloads the existing loader 0 with its current query. An exception here, such
        // as when no loader exists yet and getLoader returns null, is swallowed.
        if ("match_favorites".equals(preferenceKey)) {
            try {
                getLoaderManager().getLoader(0).forceLoad();
            } catch (Exception e) {
                ErrorReporter.getInstance();
            }
        }

        // For tv_mode the menu is rebuilt and the adapter is set again, which drops the current
        // rows and binds them afresh. Other channel-list keys requery instead.
        if ("tv_mode".equals(preferenceKey)) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
            getRecyclerView().setAdapter(getAdapter());
        } else if (PreferenceKeys.isChannelListKey(preferenceKey)) {
            restartLoader();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host's current playlist id replaces the one from the arguments.
        playlistId = playlistDelegate.getPlaylistId();

        AdapterSource adapter = getAdapter();
        // A short click plays the channel at that position. A long click does nothing here and
        // returns false.
        adapter.setChannelClickListener(new AdapterSource.ChannelClickListener() {
            @Override
            public void onChannelClick(int position, View v) {
                playChannel(position);
            }

            @Override
            public boolean onChannelLongClick(Cursor cursor, View v) {
                return false;
            }
        });
        adapter.setPlayingChannel(playlistDelegate.getPlayingChannel());
        adapter.addHolderListener(itemClickListener);
        // The selection handler comes from the raw activity, not from the decorator.
        adapter.setListener(((PinCodeHost) requireActivity()).getSelectionHandler());

        ImprovedRecyclerView rv = getRecyclerView();
        rv.setAdapter(adapter);
        rv.setNestedScrollingEnabled(true);
        // The context menu is registered only when the host enables it.
        if (playlistDelegate.isContextMenuEnabled()) {
            registerForContextMenu(rv);
        }
        // initLoader reuses an existing loader 0 across view recreation. restartLoader discards
        // it to apply new query parameters.
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    protected AppPreferences getPreferences() {
        return AppPreferences.get(getContext());
    }

    public abstract AdapterSource getAdapter();

    public abstract AppPreferences.LayoutType getLayoutType();

    /**
     * An item id of 0 is treated as having no channel, so no EPG is shown. The EPG request passes
     * the channel's number, name and EPG id read from its cursor row.
     */
    protected void editChannel(int channelPosition) {
        AdapterSource adapter = getAdapter();
        long channelId = adapter.getItemId(channelPosition);
        if (channelId != 0) {
            final Cursor cursor = adapter.getCursorAt(channelPosition);
            if (cursor != null) {
                playlistDelegate.showChannelEpg(channelId, adapter.getChannelNumber(cursor), adapter.getChannelName(cursor), adapter.getEpgChannelId(cursor));
            }
        }
    }

    /**
     * Manual sort is turned off even when no action mode is active.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        getAdapter().setManualSortEnabled(false);
    }

    /**
     * Builds a ChannelInfo tagged with the category, then lets UrlSchemes turn it into a stream
     * item. A null item means nothing is played. The play request goes through the
     * parental-control decorator.
     */
    public void playChannel(int position) {
        AdapterSource adapter = getAdapter();
        final Cursor cursor = adapter.getCursorAt(position);
        if (cursor == null) {
            return;
        }

        ChannelInfo channelInfo = adapter.createChannelInfo(category.getCategoryName(), category.isFavorites(), cursor);

        StreamItem item = UrlSchemes.resolve(requireContext(), getChildFragmentManager(), channelInfo);
        if (item != null) {
            playlistDelegate.play(item);
        }
    }

    public String getFilter() {
        return filter;
    }

    public void addContentListener(ContentListener listener) {
        contentListeners.add(listener);
    }

    /**
     * Discards loader 0 and creates a new one, so onCreateLoader reads the current playlistId,
     * category and filter.
     */
    protected void restartLoader() {
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    private void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            playlistId = args.getLong(ARG_PLAYLIST_ID);
            // The category is rebuilt from the name and favorites flag stored by
            // setPlaylistArguments.
            category = ChannelGroup.fromLegacy(args.getString(ARG_CATEGORY), args.getBoolean(ARG_FAVORITES));
            showFavoritesTip = args.getBoolean(ARG_SHOW_FAVORITE_TIP);
        } else {
            category = ChannelGroup.all();
        }
    }

    /**
     * Stores the category as its name plus a favorites flag. loadArguments turns these back into a
     * ChannelGroup through ChannelGroup.fromLegacy.
     */
    public void setPlaylistArguments(long playlistId, @NonNull ChannelGroup category, boolean showFavoritesTip) {
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_CATEGORY, category.getCategoryName());
        args.putBoolean(ARG_FAVORITES, category.isFavorites());
        args.putBoolean(ARG_SHOW_FAVORITE_TIP, showFavoritesTip);
        setArguments(args);
    }

    public void setFilter(String filter) {
        // A reload happens only when the value really changes and the fragment is added. Otherwise
        // the new filter is picked up when the loader is next created.
        if (!AppUtils.areEqual(filter, this.filter)) {
            this.filter = filter;
            if (isAdded()) {
                restartLoader();
            }
        }
    }

    public void setPlaylistId(long playlistId) {
        if (this.playlistId != playlistId) {
            this.playlistId = playlistId;
            // A non-null adapter is the sign that the fragment is initialized enough to reload.
            if (getAdapter() != null) { // initialized
                restartLoader();
            }
        }
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public void removeContentListener(ContentListener listener) {
        contentListeners.remove(listener);
    }

    public ChannelGroup getCategory() {
        // Lets callers read the category before onCreate has run.
        if (category == null) {
            loadArguments();
        }
        return category;
    }

    /**
     * Connects loader 0 to the adapter, the progress view and the content listeners.
     */
    private class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            for (ContentListener listener : new ArrayList<>(contentListeners)) {
                listener.onLoadStarted();
            }

            // Guarded because the recycler view may be missing when the loader is created.
            ImprovedRecyclerView recyclerView = getRecyclerView();
            if (recyclerView != null) {
                recyclerView.showProgress();
            }

            // Reads the current playlistId and filter at creation time, so a change needs
            // restartLoader to take effect.
            return getAdapter().createLoader(playlistId, getCategory(), filter, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cursor) {
            // Progress is hidden and the cursor swapped in before listeners hear that loading
            // finished.
            getRecyclerView().hideProgress();

            getAdapter().swapCursor(cursor);

            for (ContentListener listener : new ArrayList<>(contentListeners)) {
                listener.onLoadFinished();
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            // Drops the adapter's cursor before notifying listeners of the reset.
            getAdapter().changeCursor(null);

            for (ContentListener listener : new ArrayList<>(contentListeners)) {
                listener.onLoadReset();
            }
        }
    }

    /**
     * A long click starts the action mode with the pressed row selected. While the mode is active,
     * a click toggles a row's selection. The mode ends when nothing is left selected; otherwise it
     * is invalidated so the title and menu update. A long click during an active mode does
     * nothing.
     */
    private class ItemClickListener implements AdapterSource.ItemClickListener {

        @Override
        public boolean onItemLongClick(Object holder) {
            if (actionMode == null) {
                ((ChannelViewHolder) holder).itemView.setSelected(true);
                actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
                return false;
            }
            return false;
        }

        @Override
        public boolean onItemClick(Object holder, View v) {
            if (actionMode != null) {
                View itemView = ((ChannelViewHolder) holder).itemView;
                itemView.setSelected(!itemView.isSelected());
                List<Integer> selected = getSelectedPositions(ChannelsRecyclerFragment.this);
                if (selected.isEmpty()) {
                    actionMode.finish();
                } else {
                    actionMode.invalidate();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Runs the multi-select mode. It also handles a manual-sort drag starting while the mode is
     * active.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * The row being dragged. It keeps its selected look when a drag start ends the mode.
         */
        private RecyclerView.ViewHolder selectedHolder;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<Integer> selected = getSelectedPositions(ChannelsRecyclerFragment.this);
            // The action is applied to every selected position and the mode then ends. With no
            // selection the click is only consumed.
            if (selected.size() > 0) {
                handleMenuItem(item, selected);
                mode.finish();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            ManualSortController controller = getAdapter().getManualSortController();
            // Not all adapters support manual sorting
            if (controller != null) {
                // Starting a drag finishes the mode. onDestroyActionMode skips the dragged holder,
                // so that row stays highlighted during the drag.
                controller.setSortListener(new ManualSortController.SortListener() {

                    @Override
                    public void onItemDragStart(RecyclerView.ViewHolder selectedHolder) {
                        ActionModeCallback.this.selectedHolder = selectedHolder;
                        mode.finish();
                    }

                    @Override
                    public void onItemDragEnd(RecyclerView.ViewHolder selectedHolder) {
                        ActionModeCallback.this.selectedHolder = null;
                    }
                });
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            ImprovedRecyclerView view = getRecyclerView();
            AdapterSource adapter = getAdapter();
            // Clears the selected state of every bound row except the dragged one.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder viewHolder = view.findViewHolderForItemId(adapter.getItemId(i));
                if (viewHolder != null && viewHolder != selectedHolder) {
                    viewHolder.itemView.setSelected(false);
                }
            }
            selectedHolder = null;

            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            List<Integer> selected = getSelectedPositions(ChannelsRecyclerFragment.this);
            // The title is the selected count; for example, 3 selected rows give "3". The menu is
            // cleared and rebuilt on each invalidate so its labels match the current selection.
            mode.setTitle(String.valueOf(selected.size()));
            menu.clear();
            addContextMenuItems(menu, selected);
            return true;
        }
    }

    /**
     * The selection exists only as the selected state of bound row views. Each adapter position is
     * looked up by its item id, and rows without a bound view holder count as unselected. For
     * example, with items 0 to 9 where bound rows 2 and 5 are selected, the result is [2, 5].
     */
    static List<Integer> getSelectedPositions(ChannelsRecyclerFragment fragment) {
        List<Integer> result = new ArrayList<>();
        RecyclerView recyclerView = fragment.getRecyclerView();
        AdapterSource adapter = fragment.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(adapter.getItemId(i));
            if (viewHolder != null) {
                if (viewHolder.itemView.isSelected()) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Carries the target lock flag and a list of category names through the PIN dialog, and can be
     * written to and read back from a Parcel.
     */
    private static class ToggleParentControlListener implements PinCodeHelper.PinCodeDialogListener {

        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new ToggleParentControlListener(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new ToggleParentControlListener[size];
            }

        };
        private final AdapterSource.ItemSelection data;

        ToggleParentControlListener(AdapterSource.ItemSelection data) {
            this.data = data;
        }

        ToggleParentControlListener(Parcel source) {
            data = new AdapterSource.ItemSelection();
            // The reads must follow the write order in writeToParcel: the flag as an int, then the
            // names list.
            data.locked = source.readInt() != 0;
            source.readList(data.names, null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void onPinCodeCancelled(Object dialog) {
            cancel();
        }

        public void cancel() {
        }

        /**
         * Sets the lock flag on each named category, then refreshes the parental lock so the
         * change takes effect.
         */
        public void apply(Context c) {
            CategoryRepository repository = new CategoryRepository(c);
            for (String categoryName : data.names) {
                repository.setLocked(categoryName, data.locked);
            }
            ParentControl.getLock(c).refresh();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(data.locked ? 1 : 0);
            dest.writeList(data.names);
        }

        @Override
        public void onPinCodeAccepted(Object dialog, Context activity) {
            apply(activity);
        }
    }

    /**
     * Listener notified about loading of the channel list.
     */
    public interface ContentListener {
        /**
         * onLoadStarted fires when the loader is created, onLoadFinished after the new cursor is
         * in the adapter, and onLoadReset after the cursor is cleared.
         */
        void onLoadFinished();

        void onLoadStarted();

        void onLoadReset();
    }
}
