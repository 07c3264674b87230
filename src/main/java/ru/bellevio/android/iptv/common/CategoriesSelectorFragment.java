/*
 * Shows the channel categories in a RecyclerView, tracks which one is selected, and reports
 * choices to a CategoriesViewModel that EventBus finds when the fragment attaches. The category
 * list arrives through LiveData observed from onViewStateRestored. onChanged hands each list to
 * the diff-based adapter and picks the category to highlight: the saved or current-channel group
 * from onActivityCreated, else the preferred category, else the first item. Row clicks and the
 * open menu item go through the static selectCategory, which updates the row views and
 * selectedCategory. The lock menu item asks for a PIN through ParentControlHelper, and a
 * parcelable listener flips the category's lock flag in CategoryRepository once the PIN is
 * accepted.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.Transformations;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.internal.Objects;

import free.shams.tv.R;

import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.categories.CategoryItem;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.parent.ParentControl;
import ru.bellevio.android.iptv.common.parent.ParentControlHelper;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.EventBus;
import ru.bellevio.android.iptv.common.util.ParentLock;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;
import ru.bellevio.android.iptv.common.util.TintUtils;
import ru.bellevio.android.iptv.common.widget.recycler.DividerItemDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;
import ru.bellevio.android.iptv.common.widget.recycler.RecyclerViewScroller;

/**
 * Fragment which displays the list of categories.
 * It also toggles parent control settings on a channel group.
 */
public class CategoriesSelectorFragment extends RecyclerListFragment implements Observer<List<CategoryItem>>, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Two rows count as the same item when their ChannelGroup is equal, so a category whose count
     * or lock flag changed is rebound in place rather than removed and reinserted; contents
     * compare whole items with equals.
     */
    private static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback() {

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return Objects.equal(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            // The casts assume the adapter holds only CategoryItem objects; any other element
            // would throw ClassCastException here.
            final CategoryItem oldCategoryItem = (CategoryItem) oldItem;
            final CategoryItem newCategoryItem = (CategoryItem) newItem;
            return oldCategoryItem.getGroup().equals(newCategoryItem.getGroup());
        }
    };

    private RecyclerViewScroller scroller;
    private CategoriesViewModel viewModel;

    /**
     * Written to the saved state as JSON and compared in onBindViewHolder to decide which row
     * shows as selected.
     */
    private ChannelGroup selectedCategory; // Currently selected category
    /**
     * Assigned only when onChanged auto-selects a row in selectable mode; while it is non-null,
     * later list updates are treated as animating and may move the selection.
     */
    private ChannelGroup pendingCategory; // Category pending for selection
    private CategoryAdapter adapter;
    private ParentControlHelper parentControlHelper;

    /**
     * PIN dialog callback that holds only the CategoryItem, which it writes to and rebuilds from a
     * Parcel, so it keeps no reference to the fragment.
     */
    private static class ToggleCategoryParentControlListener implements PinCodeHelper.PinCodeDialogListener {
         public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
             public Object createFromParcel(Parcel in) {
                 return new ToggleCategoryParentControlListener(in);
             }

             public Object[] newArray(int size) {
                 return new ToggleCategoryParentControlListener[size];
             }
         };

        /**
         * Reads in the same order writeToParcel writes: group, locked flag as 0 or 1, channel
         * count; changing one side requires changing the other.
         */
        private ToggleCategoryParentControlListener(Parcel in) {
            categoryItem = new CategoryItem(ChannelGroup.fromParcel(in), in.readInt() != 0, in.readInt());
        }

        private final CategoryItem categoryItem;

        ToggleCategoryParentControlListener(CategoryItem categoryItem) {
            this.categoryItem = categoryItem;
        }

        @Override
        public void onPinCodeAccepted(Object object, Context context) {
            applyToggle(context);
        }

        @Override
        public void onPinCodeCancelled(Object object) {
            onDismissed();
        }

        /**
         * Called on pin code cancel.
         */
        public void onDismissed() {
        }

        /**
         * Toggles parent control of the category, once pin code accepted.
         * @param context
         */
        public void applyToggle(Context context) {
            // Marks parent control unlocked before changing the stored flag, since the PIN has
            // just been accepted.
            ParentControl.fromContext(context).markUnlocked();

            // Update database.
            CategoryRepository repository = new CategoryRepository(context);
            // Stores the inverse of the flag captured when the menu was opened, keyed by category
            // name; the menu offers this action only when that name is non-null.
            repository.setLocked(categoryItem.getGroup().getCategoryName(), !categoryItem.isLocked());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            categoryItem.getGroup().writeToParcel(parcel);
            // The boolean travels as an int, 1 for locked and 0 for unlocked, matching the check
            // in the Parcel constructor.
            parcel.writeInt(categoryItem.isLocked() ? 1 : 0);
            parcel.writeInt(categoryItem.getChannelCount());
        }
    }

    /**
     * Contract with the host: selectItem reports a selection, activateItem is used instead when
     * the list is not selectable, and isSelectable decides whether rows show a selected state.
     */
    public interface CategoriesViewModel {
        void activateItem(@NonNull CategoryItem categoryItem);
        void selectItem(@NonNull CategoryItem categoryItem);
        boolean isSelectable();
        boolean isChannelCountVisible();
        LiveData<List<CategoryItem>> getCategoryItems();
    }

    @Override
    protected void setupRecyclerView(final RecyclerView recyclerView) {
        // The list's size does not depend on its contents, so item changes skip a full relayout of
        // the RecyclerView.
        recyclerView.setHasFixedSize(true);
        Context context = requireContext();
        recyclerView.setLayoutManager(new ImprovedLinearLayoutManager(context));

        recyclerView.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set selected category.
        ChannelGroup category = null;
        // Saved state takes priority; otherwise the group comes from the stream in the launching
        // intent, unless preferences defer category selection.
        if (savedInstanceState != null) {
            // restore from saved instance
            category = ChannelGroup.fromJson(savedInstanceState.getString("selected"));
        } else {
            FragmentActivity activity = requireActivity();
            if (AppPreferences.get(activity).isCategorySelectionDeferred()) {
                // Leaving selectedCategory null makes onChanged fall back to the preferred
                // category or the first item.
                return;
            }

            // select current channel
            StreamItem streamItem = StreamItem.fromIntent(activity.getIntent(), requireContext());
            if (streamItem == null) {
                return;
            }
            ChannelInfo channelInfo = streamItem.getChannel();
            // Builds the group from the current channel's category name and favorites flag.
            category = ChannelGroup.fromLegacy(channelInfo.getCategory(), channelInfo.isFavorites());
        }

        selectedCategory = category;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Resolved before super.onAttach; every later use of viewModel assumes this lookup
        // returned a listener.
        viewModel = (CategoriesViewModel) EventBus.findListener(this, CategoriesViewModel.class);
        super.onAttach(context);
    }

    @Override
    public void onChanged(List<CategoryItem> items) {
        // A null list is handled as empty, so the adapter is cleared and no selection is
        // attempted.
        if (items == null) {
            items = Collections.emptyList();
        }

        // Read before submitList replaces the list, so it marks the first non-empty delivery, when
        // an initial scroll and selection are wanted.
        boolean wasEmpty = (adapter.getItemCount() == 0);
        adapter.submitList(items != null ? items : Collections.emptyList());

        // With no items there is nothing to select; selectedCategory and pendingCategory keep
        // their values for the next update.
        if (items.isEmpty()) return;

        ChannelGroup nextSelectedCategory = selectedCategory;

        // Check if the selected category is still available.
        if (nextSelectedCategory == null || missingFrom(items, nextSelectedCategory)) {
            Context context = getContext();
            if (context == null) return;

            // at first launch (when selected category is null) trying to open
            // preferred category.
            nextSelectedCategory = AppPreferences.get(context).getPreferredCategory();
            if (missingFrom(items, nextSelectedCategory)) {
                // if preferred category isn't available, fall back to the first one.
                nextSelectedCategory = items.get(0).getGroup();
            }
        }

        boolean animating = pendingCategory != null;

        // Repositions only on the first fill or while an auto-selection is pending, and skips when
        // the target equals the pending group. Example: the first list has five items, nothing is
        // selected and the preferred group is at index 3, so the list scrolls to 3 and
        // pendingCategory is set; an identical later list then matches pendingCategory and is
        // ignored.
        if ((animating || wasEmpty) && !nextSelectedCategory.equals(pendingCategory) ) {
            int scrollPos = adapter.positionOf(nextSelectedCategory);
            // -1 means the group is not in the adapter's current list, so the list neither scrolls
            // nor selects.
            if (scrollPos != -1) {
                scroller.scrollToPosition(scrollPos, true, false);
                // Selectable lists go through selectPosition, which marks the row and calls
                // viewModel.selectItem; otherwise the item is activated directly and
                // pendingCategory is left unchanged.
                if (viewModel.isSelectable()) {
                    adapter.selectPosition(scrollPos);
                    pendingCategory = nextSelectedCategory;
                } else {
                    CategoryItem nextItem = adapter.getItemAt(scrollPos);
                    selectedCategory = nextItem.getGroup();
                    viewModel.activateItem(nextItem);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The cast assumes the menu was opened from the ImprovedRecyclerView registered in
        // onCreateView.
        ImprovedRecyclerView.RecyclerContextMenuInfo info = (ImprovedRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return false;
        }

        switch (item.getItemId()) {
            // open category
            case Menu.FIRST + 9:
                adapter.selectPosition(info.position);
                return true;
            // toggle parent control
            case Menu.FIRST + 10:
                ParentLock parentControl = ParentControl.fromContext(getContext());
                // The inverse of the global parent control state is passed to requestToggle; the
                // category itself is changed only by the listener after the PIN is accepted.
                boolean enabled = !parentControl.isEnabled();

                PinCodeHelper.PinCodeDialogListener toggleListener = new ToggleCategoryParentControlListener(adapter.getItemAt(info.position));
                parentControlHelper.requestToggle(parentControl, enabled, toggleListener, false);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        if (menuInfo == null) {
            return;
        }

        ImprovedRecyclerView.RecyclerContextMenuInfo info = (ImprovedRecyclerView.RecyclerContextMenuInfo) menuInfo;
        menu.add(Menu.NONE, Menu.FIRST + 9, Menu.NONE, R.string.menu_option_open);
        CategoryItem categoryItem = adapter.getItemAt(info.position);
        // A missing item is labelled as unlocked, so the menu offers to add the lock.
        boolean addLock = categoryItem == null || !categoryItem.isLocked();
        int lockTextId = addLock ?
                R.string.channel_option_add_to_parentalcontrol :
                R.string.channel_option_remove_from_parentalcontrol;
        int lockIconId = addLock ?
                R.drawable.ic_lock_open :
                R.drawable.ic_lock_close;

        // only groups with a database id can be locked.
        if (categoryItem != null && categoryItem.getGroup().getCategoryName() != null) {
            // Order 3 places the lock option after open, which uses no ordering value.
            MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 10, 3, lockTextId);
            item.setIcon(lockIconId);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        FragmentActivity activity = requireActivity();
        // Casting the activity assumes it implements PinCodeHost; any other host throws
        // ClassCastException.
        this.parentControlHelper = new ParentControlHelper((PinCodeHost) activity, activity, getParentFragment());

        // Created here so the adapter exists before onViewStateRestored starts observing and
        // onChanged uses it.
        adapter = new CategoryAdapter(LayoutInflater.from(activity));

        ImprovedRecyclerView list = getRecyclerView();
        list.setAdapter(adapter);
        registerForContextMenu(list);

        scroller = new RecyclerViewScroller(list);

        // Registered once per view and removed in onDestroyView, so the listener does not outlive
        // the view.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);

        return result;
    }

    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ChannelGroup category = selectedCategory;
        // Stores null when nothing is selected; onActivityCreated then passes that null to
        // ChannelGroup.fromJson.
        outState.putString("selected", category != null ? category.toJson() : null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (PreferenceKeys.affectsCategoryList(key) && adapter != null) {
            // Rebinds every row because these preferences change how rows are drawn.
            adapter.notifyDataSetChanged();
        }

        if ("tv_mode".equals(key)) {
            ImprovedRecyclerView list = getRecyclerView();
            // Setting the same adapter again discards the current row views and recreates them
            // from scratch.
            list.setAdapter(adapter);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // distinctUntilChanged drops a list equal to the previous one, and the view lifecycle
        // owner ends the observation in onDestroyView, so each recreated view gets a fresh
        // observer.
        Transformations.distinctUntilChanged(
                viewModel.getCategoryItems()
        ).observe(getViewLifecycleOwner(), this);
    }

    /**
     * Linear scan; returns true only when no item's group equals the given group.
     */
    private boolean missingFrom(@NonNull List<CategoryItem> items, @NonNull ChannelGroup group) {
        for (CategoryItem item : items) {
            if (item.getGroup().equals(group))
                return false;
        }

        return true;
    }

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        private final TextView titleView;

        @NonNull
        private final TextView countView;

        @NonNull
        private final ImageView lockIcon;

        CategoryViewHolder(@NonNull final View itemView) {
            super(itemView);

            this.titleView = itemView.findViewById(R.id.title);
            this.countView = itemView.findViewById(R.id.count);
            this.lockIcon = itemView.findViewById(R.id.lock_icon);

            TintUtils.setSelectableBackground(itemView);
            // The lock icon is tinted once per holder, not on every bind.
            lockIcon.setImageDrawable(TintUtils.tintDrawable(lockIcon.getDrawable(), lockIcon.getContext()));
        }
    }

    private class CategoryAdapter extends ListAdapter implements View.OnClickListener, View.OnLongClickListener {
        private final LayoutInflater inflater;

        CategoryAdapter(final LayoutInflater inflater) {
            super(DIFF_CALLBACK);
            this.inflater = inflater;
        }

        CategoryItem getItemAt(int position) {
            return (CategoryItem) getItem(position);
        }

        /**
         * Returns the first item with an equal group, or null; positionOf uses the same scan but
         * returns the index or -1.
         */
        CategoryItem findItem(ChannelGroup category) {
            for (int i = 0; i < getItemCount(); i++) {
                CategoryItem item = (CategoryItem) getItem(i);
                if (item.getGroup().equals(category)) {
                    return item;
                }
            }
            return null;
        }

        public int positionOf(ChannelGroup category) {
            for (int i = 0; i < getItemCount(); i++) {
                CategoryItem item = (CategoryItem) getItem(i);
                if (item.getGroup().equals(category)) {
                    return i;
                }
            }
            return -1;
        }

        void selectPosition(int position) {
            final CategoryItem categoryItem = (CategoryItem) getItem(position);
            // A null item is ignored, so a stale position from a menu or scroll does nothing.
            if (categoryItem != null) {
                selectCategory(CategoriesSelectorFragment.this, categoryItem);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
            final CategoryItem categoryItem = (CategoryItem) getItem(position);
            // The tag maps a view back to its item for onClick and for findViewWithTag in
            // selectCategory.
            categoryViewHolder.itemView.setTag(categoryItem);

            final Context context = getContext();

            if (context != null) {
                categoryViewHolder.titleView.setText(categoryItem.getGroup().getTitle(getContext()));
            }

            // The count row is shown only when the host asks for counts and the item has a count.
            if (context != null && viewModel.isChannelCountVisible()) {
                final int channelCount = categoryItem.getChannelCount();
                // A count of -1 means it is not known, so the count view is hidden rather than
                // showing a number.
                if (channelCount != -1) {
                    final String channelsText = context.getResources().getQuantityString(R.plurals.plurals_channels, channelCount, channelCount);

                    categoryViewHolder.countView.setText(channelsText);
                    categoryViewHolder.countView.setVisibility(View.VISIBLE);
                } else {
                    categoryViewHolder.countView.setVisibility(View.GONE);
                }
            } else {
                categoryViewHolder.countView.setVisibility(View.GONE);
            }

            categoryViewHolder.itemView.setOnClickListener(this);
            categoryViewHolder.itemView.setOnLongClickListener(this);

            categoryViewHolder.itemView.setLongClickable(true);

            // The icon shows only when the category is flagged and parent control is enabled
            // globally.
            final boolean parentalLocked = categoryItem.isLocked() && ParentControl.fromActivity(requireActivity()).isEnabled();
            categoryViewHolder.lockIcon.setVisibility(parentalLocked ? View.VISIBLE : View.GONE);
            // Rows scrolled back into view pick up the selected state from selectedCategory here,
            // since selectCategory only updates views that are attached.
            categoryViewHolder.itemView.setSelected(viewModel.isSelectable() && categoryItem.getGroup().equals(selectedCategory));
        }

        @Override
        public void onClick(View v) {
            selectCategory(CategoriesSelectorFragment.this, (CategoryItem) v.getTag());
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            final View itemView = inflater.inflate(R.layout.item_category, parent, false);
            return new CategoryViewHolder(itemView);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unhandled, so the view goes on to show the
            // context menu registered for the list.
            return false;
        }
    }

    /**
     * In selectable mode, finds the previously selected and the new row views by their item tags
     * and flips their selected state without a rebind. In every mode, it then updates
     * selectedCategory and notifies the host through viewModel.selectItem.
     */
    static void selectCategory(@NonNull final CategoriesSelectorFragment fragment,
                               @NonNull final CategoryItem nextItem) {
        if (fragment.viewModel.isSelectable()) {
            // Search previous channel group.
            final ChannelGroup currentCategory = fragment.selectedCategory;

            if (currentCategory != null) {
                final CategoryItem previous = fragment.adapter.findItem(currentCategory);

                // Make previously selected item not selected.
                if (previous != null) {
                    final View previousView = fragment.getRecyclerView().findViewWithTag(previous);
                    if (previousView != null) {
                        previousView.setSelected(false);
                    }
                }
            }

            // Make the current item selected.
            final View newView = fragment.getRecyclerView().findViewWithTag(nextItem);
            if (newView != null) {
                newView.setSelected(true);
            }
        }

        fragment.selectedCategory = nextItem.getGroup();
        fragment.viewModel.selectItem(nextItem);
    }
}
