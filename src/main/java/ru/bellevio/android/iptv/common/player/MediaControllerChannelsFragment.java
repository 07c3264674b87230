/*
 * Hosts the player's channel browser: a categories selector, a channel list and a programme
 * schedule, slid in and out by a SlidingPanelsController. updateLayout sizes the containers from
 * dimension resources and the screen width, then builds a new controller and wires its shown and
 * hidden callbacks. A loader fills the categories LiveData that the selector reads. Writing a
 * selection to the activity-scoped EpgViewModel makes TvgObserver show the schedule, and clearing
 * it hides the schedule. Lifecycle order matters: onCreateView and onViewCreated look up the views
 * and child fragments, and only then does onViewStateRestored lay out and start loader 7, so
 * panels is null until that first layout.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;

import free.shams.tv.R;

import java.util.Collections;
import java.util.List;

import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.CategoriesSelectorFragment;
import ru.bellevio.android.iptv.common.ChannelsLoader;
import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.categories.CategoryItem;
import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.ChannelListFragment;
import ru.bellevio.android.iptv.common.player.channels.PlayerPlaylist;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.PlayerScheduleFragment;
import ru.bellevio.android.iptv.common.player.platform.SlidingPanel;
import ru.bellevio.android.iptv.common.player.platform.SlidingPanelsController;
import ru.bellevio.android.iptv.common.tvg.EpgViewModel;
import ru.bellevio.android.iptv.common.util.DeviceUtils;
import ru.bellevio.android.iptv.common.util.EventBus;
import ru.bellevio.android.iptv.common.util.TintUtils;

/**
 * Serves three roles at once: content listener of the current channel list, categories view model
 * for the selector (also registered on the EventBus), and schedule callback for the schedule
 * fragment.
 */
public class MediaControllerChannelsFragment extends Fragment implements ChannelsRecyclerFragment.ContentListener,
        CategoriesSelectorFragment.CategoriesViewModel, PlayerScheduleFragment.ScheduleCallback {

    /**
     * Implemented by the parent fragment or, failing that, by the host context; hideChannels calls
     * it each time the channel list finishes hiding.
     */
    public interface PanelHiddenListener {
        void onHidden();
    }

    /**
     * Holds the category list for the selector; the loader callbacks set it to the loaded result
     * or to an empty list on reset.
     */
    private final MutableLiveData categories = new MutableLiveData();
    private final TvgObserver tvgObserver = new TvgObserver();

    private final ChannelsLoaderCallbacks loaderCallbacks = new ChannelsLoaderCallbacks();

    private EpgViewModel tvgViewModel;

    private PlayerScheduleFragment scheduleFragment;
    private ChannelListFragment channelsFragment;
    private TextView categoriesTitle;

    private View progressContainer;
    private View categoriesButton;
    private View categoriesList;

    private View channelsLayout;
    /**
     * Replaced on every updateLayout, so callers must not keep a reference, and methods that use
     * it need at least one layout to have run.
     */
    SlidingPanelsController panels;
    private CategoriesSelectorFragment categoriesFragment;
    private View channelListLayout;
    private DialogsLifecycle dialogs;
    private PanelHiddenListener hiddenListener;
    View channelsAndCategories;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast below throws ClassCastException when neither the parent fragment nor the
        // context implements PanelHiddenListener.
        Object host = getParentFragment();
        if (host == null)
            host = getContext();
        hiddenListener = (PanelHiddenListener) host;
        EventBus.register(this, CategoriesSelectorFragment.CategoriesViewModel.class, this);
        dialogs = new DialogsLifecycle(requireActivity().getSupportFragmentManager());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Passing the restored bundle lets the new panel controller start in the saved open or
        // closed positions.
        updateLayout(savedInstanceState);

        // Id 7 is the same id destroyed in onDestroyView; restart discards any earlier load so the
        // categories are reloaded for the current playlist.
        if (getActivity() != null)
            LoaderManager.getInstance(getActivity()).restartLoader(7, null, loaderCallbacks);
    }

    /**
     * Captures the current panel positions through onSaveInstanceState into a fresh bundle and
     * rebuilds the layout from it, so widths change without panels jumping; needs panels to be
     * non-null already.
     */
    private void relayout() {
        Bundle state = new Bundle();
        onSaveInstanceState(state);
        updateLayout(state);
    }

    /**
     * Worked example with categoriesWidth 200 and channelsWidth 300, so centerWidth 500, on a
     * 1280-pixel-wide screen: a tablet gets tvgWidth 980 and fullCenterWidth 1480; a phone gets
     * tvgWidth 1280 and fullCenterWidth 1280 when the schedule is showing, or 500 when it is not.
     */
    private void updateLayout(Bundle savedState) {

        View view = getView();
        if (view == null) {
            return;
        }

        Resources res = getResources();
        // getDimension gives pixels as a float; the cast drops the fraction.
        int categoriesWidth = (int) res.getDimension(R.dimen.categories_fragment_width);
        int channelsWidth = (int) res.getDimension(R.dimen.channels_fragment_width);

        // The categories fragment may have no view yet; setViewWidth then does nothing.
        setViewWidth(categoriesFragment.getView(), categoriesWidth);
        setViewWidth(channelListLayout, channelsWidth);

        int centerWidth = categoriesWidth + channelsWidth;
        setViewWidth(channelsAndCategories, centerWidth);

        Activity activity = getActivity();
        if (activity == null)
            return;

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The schedule counts as visible whenever a selection is present in the view model,
        // whatever the fragment's hidden flag.
        boolean tvgVisible = tvgViewModel.selection.getValue() != null;
        boolean isTablet = DeviceUtils.isTablet(activity);

        int tvgWidth = size.x;
        int fullCenterWidth;
        if (isTablet) {
            tvgWidth -= channelsWidth;
            fullCenterWidth = centerWidth + tvgWidth;
        } else {
            fullCenterWidth = tvgVisible ? size.x : centerWidth;
        }
        setViewWidth(view.findViewById(R.id.tvg_container), tvgWidth);

        setViewWidth(channelsLayout, fullCenterWidth);

        // Reads the theme's actionBarSize; 0 is used when the attribute is missing, and the
        // TypedArray must be recycled after reading.
        TypedArray styledAttributes = activity.obtainStyledAttributes(new int[]{R.attr.actionBarSize});
        int actionBarSize = styledAttributes.getDimensionPixelSize(0, 0);
        styledAttributes.recycle();

        // The categories button acts as the header bar and takes the action bar's height.
        View actionBar = categoriesButton;
        ViewGroup.LayoutParams params = actionBar.getLayoutParams();
        params.height = actionBarSize;
        actionBar.setLayoutParams(params);

        // The last argument is true only on a phone with the schedule showing, the case where the
        // centre area spans the whole screen.
        panels = new SlidingPanelsController(
                channelsLayout,
                size.x, fullCenterWidth,
                channelsWidth,
                categoriesWidth,
                300,
                savedState,
                tvgVisible && !isTablet);

        Runnable channelsListener = this::hideChannels;

        SlidingPanel channelsPanel = panels.getChannelsPanel();
        // isAdded guards against the callback firing after the fragment has been removed.
        channelsPanel.setOnShownListener(() -> {
            if (isAdded()) {
                updateBackgrounds();
                onHiddenChanged(false);
                channelListLayout.setVisibility(View.VISIBLE);
            }
        });
        channelsPanel.setOnHiddenListener(channelsListener);

        Runnable categoriesListener = this::hideCategoriesList;

        SlidingPanel categoriesPanel = panels.getCategoriesPanel();
        // Opening categories always clears the schedule selection first, so the two never show
        // together.
        categoriesPanel.setOnShownListener(() -> {
            closeTvg(false);
            categoriesList.setVisibility(View.VISIBLE);
        });

        categoriesPanel.setOnHiddenListener(categoriesListener);

        // Panels that start closed get their hidden handling applied right away, so visibility,
        // backgrounds and the host's listener match the restored state.
        if (panels.getCategoriesPanel().isClosed()) {
            categoriesListener.run();
        }

        if (panels.getChannelsPanel().isClosed()) {
            channelsListener.run();
        }
    }

    /**
     * Null views are skipped, which lets callers pass views that may not exist yet.
     */
    private void setViewWidth(View view, int width) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }
    }

    public void hideCategoriesList() {
        categoriesList.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves this fragment's listener registration and the old list's scroll state over to the new
     * list before replacing it in the channel_list container.
     */
    private void showChannelsFragment(ChannelListFragment fragment) {

        if (this.channelsFragment != null) {
            this.channelsFragment.removeContentListener(this);
            fragment.setListState(channelsFragment.getListState());
        }

        this.channelsFragment = fragment;

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.channel_list, fragment)
                .commit();

        fragment.addContentListener(this);
    }

    /**
     * Toggles: closes categories when open, otherwise opens them, including from a half-moved
     * state.
     */
    public void onCategoriesButtonClick(View view) {
        if (isCategoriesPanelOpen())
            panels.closeCategories();
        else
            panels.openCategories();
    }

    /**
     * Setting the value notifies TvgObserver, which shows the schedule if it is hidden.
     */
    public void setTvgSelection(long playlistId, long channelId, int index, String programId) {
        EpgViewModel.TvgSelection selection = new EpgViewModel.TvgSelection();
        selection.playlistId = playlistId;
        selection.channelId = channelId;
        selection.index = index;
        selection.programId = programId;
        tvgViewModel.selection.setValue(selection);
    }

    public void openCategoriesPanel() {
        panels.openCategories();
    }

    /**
     * Closes the schedule and both panels, rebuilds the layout from that closed state, then asks
     * the activity to play; the cast assumes the host is a VideoActivity.
     */
    @Override
    public void onPlayRequested(StreamItem item) {

        closeTvg(false);

        panels.getCategoriesPanel().close();
        panels.getChannelsPanel().close();

        relayout();

        VideoActivity activity = (VideoActivity) getActivity();
        if (activity != null) {
            activity.playOrRequest(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_controller_channels, container, false);
        categoriesTitle = view.findViewById(R.id.categories_title);

        // Each new view starts with an unfiltered ChannelListFragment; selectItem later swaps in
        // one bound to a category.
        showChannelsFragment(new ChannelListFragment());
        return view;
    }

    @Override
    public void onDestroy() {

        // Drops this fragment's listener from the current channel list.
        channelsFragment.removeContentListener(this);

        tvgViewModel.selection.removeObserver(tvgObserver);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the restartLoader call in onViewStateRestored; getActivity must still be
        // non-null here.
        LoaderManager.getInstance(getActivity()).destroyLoader(7);
    }

    @Override
    public void onDetach() {
        EventBus.unregister(this, this);
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Forwards hidden state through AppUtils rather than only to the base class; shown and
        // hidden panel callbacks call it too.
        AppUtils.dispatchHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        dialogs.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        dialogs.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds the panel positions to the bundle; relayout relies on this to carry state into a
        // new controller.
        panels.saveState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        progressContainer = view.findViewById(R.id.progress_container);
        channelsLayout = view.findViewById(R.id.channels_layout);
        channelListLayout = view.findViewById(R.id.channel_list_layout);
        channelsAndCategories = view.findViewById(R.id.channels_and_categories);

        FragmentManager childFragmentManager = getChildFragmentManager();
        scheduleFragment = (PlayerScheduleFragment) childFragmentManager
                .findFragmentById(R.id.tvg_container);
        // Scoped to the activity, so any fragment of the same activity sees and changes the same
        // schedule selection.
        tvgViewModel = ViewModelProviders.of(requireActivity()).get(EpgViewModel.class);
        // Tied to the view lifecycle, so updates stop when the view is destroyed even though
        // onDestroy also removes the observer.
        tvgViewModel.selection.observe(getViewLifecycleOwner(), tvgObserver);

        categoriesList = view.findViewById(R.id.categories_list);
        categoriesList.setBackgroundResource(R.color.floating_panel_background);

        categoriesFragment = (CategoriesSelectorFragment) childFragmentManager
                .findFragmentById(R.id.categories_list);
        categoriesButton = view.findViewById(R.id.categories_button);
        TintUtils.setSelectableBackground(categoriesButton);
        categoriesButton.setOnClickListener(this::onCategoriesButtonClick);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Widths and screen size change with configuration, so the layout is rebuilt before
        // deciding what to show.
        relayout();

        // With the schedule open, a tablet keeps the channel list open beside it, while a phone
        // hides the lists entirely.
        if (tvgViewModel.selection.getValue() != null) {
            if (DeviceUtils.isTablet(requireContext())) {
                panels.getChannelsPanel().open();
                channelsAndCategories.setVisibility(View.VISIBLE);
            } else
                channelsAndCategories.setVisibility(View.GONE);
        }
    }

    public void showChannelsPanel() {
        panels.showChannels();
    }

    public void collapsePanels() {
        panels.closeCategories();
    }

    /**
     * Returns whether a schedule was showing. It always clears the selection and resets
     * selectedDayTime to -1. With checkChannel it selects the channel at the schedule's index, so
     * an index of 5 becomes findPosition(5), and the selection is left unchanged when that returns
     * -1. It then re-lays out and shows the channel panel.
     */
    public boolean closeTvg(boolean checkChannel) {

        EpgViewModel.TvgSelection selection = tvgViewModel.selection.getValue();
        int index = selection != null ? selection.index : -1;

        EpgViewModel viewModel = tvgViewModel;
        boolean visible = viewModel.selection.getValue() != null;
        viewModel.selection.setValue(null);
        viewModel.selectedDayTime = -1L;

        if (visible) {
            if (checkChannel) {
                PlayerPlaylist playlist = channelsFragment.getPlaylist();

                int pos = playlist.findPosition(index);
                if (pos != -1)
                    playlist.select(pos);

                relayout();
                panels.getChannelsPanel().show();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The schedule, when shown, gets every key first. Otherwise only left and right are handled:
     * right moves focus from the channel list to its selected item; left, or right without list
     * focus, opens the categories panel.
     */
    public boolean handleDpadKey(int keyCode) {

        if (!scheduleFragment.isHidden()) {
            return scheduleFragment.onKey(keyCode);
        }

        // D-pad keys pass through untouched while the channel list is hidden.
        if (isChannelsPanelClosed())
            return false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                View view = channelsFragment.getView();
                if (view != null && view.hasFocus()) {
                    if (panels.getCategoriesPanel().isOpen()) {
                        panels.closeCategories();
                    }

                    PlayerPlaylist playlist = channelsFragment.getPlaylist();
                    return playlist.focusSelected();
                }
                break;
            default:
                return false;
        }

        // A categories panel that is neither open nor closed is mid-slide; the key is still
        // consumed so it does not reach the player.
        if (!isCategoriesPanelOpen()) {
            if (panels.getCategoriesPanel().isClosed()) {
                panels.openCategories();
            }
            return true;
        }

        return false;
    }

    @Override
    public LiveData getCategoryItems() {
        return categories;
    }

    @Override
    public void onLoadStarted() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadReset() {
        progressContainer.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished() {
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * The channel list is replaced only when the chosen group differs from the current one, so
     * re-selecting a category keeps the list and its scroll position.
     */
    @Override
    public void selectItem(CategoryItem item) {

        PinCodeHost activity = (PinCodeHost) getActivity();
        if (activity == null)
            return;

        if (channelsFragment == null || !item.getGroup().equals(channelsFragment.getCategory())) {
            ChannelListFragment fragment = new ChannelListFragment();
            fragment.setPlaylistArguments(activity.getPlaylistId(), item.getGroup(), false);
            showChannelsFragment(fragment);
        }

        Context context = getContext();
        if (context != null) {
            categoriesTitle.setText(item.getGroup().getTitle(context));
        }

        // Choosing a category always folds the categories panel away.
        if (panels.getCategoriesPanel().isOpen())
            panels.closeCategories();
    }

    @Override
    public void activateItem(CategoryItem item) {
        Context context = getContext();
        if (context != null) {
            categoriesTitle.setText(item.getGroup().getTitle(context));
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Back is handled here while the channel list is not fully closed or the schedule is shown.
     */
    public boolean canHandleBack() {
        return !isChannelsPanelClosed() || !scheduleFragment.isHidden();
    }

    @Override
    public boolean isChannelCountVisible() {
        return false;
    }

    /**
     * Called when the schedule has no days left to show; the schedule is closed and focus returns
     * to the matching channel.
     */
    @Override
    public void onDaysLeft() {
        closeTvg(true);
    }

    public boolean isCategoriesPanelOpen() {
        SlidingPanel panel = panels.getCategoriesPanel();
        return panel.isOpen();
    }

    public boolean isChannelsPanelClosed() {
        SlidingPanel panel = panels.getChannelsPanel();
        return panel.isClosed();
    }

    /**
     * Hides the channel list, refreshes backgrounds, marks this fragment hidden and notifies the
     * host; it is skipped once the fragment is detached.
     */
    public void hideChannels() {

        if (!isAdded())
            return;

        channelListLayout.setVisibility(View.INVISIBLE);

        updateBackgrounds();
        onHiddenChanged(true);
        hiddenListener.onHidden();
    }

    /**
     * Each branch returns early when the schedule is already in the requested state, so repeated
     * values cause no transactions.
     */
    class TvgObserver implements Observer<EpgViewModel.TvgSelection> {

        @Override
        public void onChanged(@Nullable EpgViewModel.TvgSelection tvgSelection) {

            Context context = getContext();
            if (context == null)
                return;

            FragmentTransaction transaction;
            Runnable onCommit;

            if (tvgSelection == null) {
                if (scheduleFragment.isHidden())
                    return;

                // The lists that a phone's schedule took the place of come back with it gone.
                channelsAndCategories.setVisibility(View.VISIBLE);
                transaction = getChildFragmentManager().beginTransaction()
                        .hide(scheduleFragment);

                onCommit = () -> {
                    updateBackgrounds();
                    onHiddenChanged(false);
                };

            } else {
                if (!scheduleFragment.isHidden())
                    return;

                transaction = getChildFragmentManager().beginTransaction();

                // On a tablet the schedule sits next to the channel list: categories close and
                // channels open. On a phone the lists give way to a full-width schedule.
                if (DeviceUtils.isTablet(context)) {
                    SlidingPanel cp = panels.getCategoriesPanel();
                    if (cp.isOpen())
                        cp.close();

                    channelsAndCategories.setVisibility(View.VISIBLE);

                    SlidingPanel lp = panels.getChannelsPanel();
                    if (lp.isClosed())
                        lp.open();

                } else {
                    channelsAndCategories.setVisibility(View.GONE);
                    relayout();
                }

                transaction = transaction.show(scheduleFragment);

                onCommit = () -> {
                    panels.getChannelsPanel().show();
                    updateBackgrounds();
                    onHiddenChanged(true);
                };
            }

            // runOnCommit runs after the show or hide is applied, so backgrounds and hidden state
            // reflect the schedule's new state.
            transaction.runOnCommit(onCommit).commit();
        }
    }

    /*
    Update background states based on channels open state
     */
    final void updateBackgrounds() {
        View view = getView();
        if (view == null)
            return;

        if (getContext() == null)
            return;

        // Three cases: schedule showing, channel list open, or neither. Each sets the root's or
        // the channel list's background and clears one of the root or the categories list.
        View viewToClear;
        if (tvgViewModel.selection.getValue() != null) {
            view.setBackgroundResource(R.color.floating_panel_background);
            channelListLayout.setBackground(null);
            viewToClear = categoriesList;

        } else if (panels.getChannelsPanel().isOpen()) {
            channelListLayout.setBackgroundResource(R.drawable.gradient_left);
            categoriesList.setBackgroundResource(R.color.floating_panel_background);
            viewToClear = view;
        } else {
            view.setBackgroundResource(0);
            channelListLayout.setBackground(null);
            viewToClear = categoriesList;
        }

        viewToClear.setBackground(null);
    }

    ChannelListFragment getChannelsFragment() {
        return channelsFragment;
    }

    /**
     * Supplies the activity as loader context and its playlist id; getPlaylistId assumes the
     * activity implements PinCodeHost.
     */
    private class ChannelsLoaderCallbacks extends ChannelsLoader {

        ChannelsLoaderCallbacks() {
            super(true);
        }

        @Override
        protected Context getLoaderContext() {
            return getActivity();
        }

        @Override
        protected long getPlaylistId() {
            return ((PinCodeHost) getActivity()).getPlaylistId();
        }

        @Override
        protected void onLoaded(List result) {
            categories.setValue(result);
        }

        @Override
        protected void onReset() {
            // A reset leaves the selector with an empty list rather than null.
            categories.setValue(Collections.emptyList());
        }
    }
}
