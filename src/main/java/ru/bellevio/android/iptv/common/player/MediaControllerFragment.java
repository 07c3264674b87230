/*
 * Runs the video player's on-screen controls: it decides when the control bar, the clock, the
 * channel and category panels and the screen-unlock button are shown or hidden, and routes remote
 * and keyboard keys to channel switching, playback and navigation. A Handler on the main looper
 * carries three kinds of delayed message: auto-hide, panel collapse and a once-a-second menu
 * refresh. All three are cancelled in onDestroy. The playback service is reached through
 * PlaybackServiceLocator. The fragment gives the player controller its controller view and
 * registers for player events in onViewStateRestored, and undoes both in onDestroy. The current
 * stream item arrives through onChanged; it keeps the channel list in step and reloads the
 * favourite flag through a loader. Clock placement follows the "clock" preference.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.actions.ChannelSwitchAction;
import ru.bellevio.android.iptv.common.player.actions.SettingsAction;
import ru.bellevio.android.iptv.common.ChannelListFragment;
import ru.bellevio.android.iptv.common.player.platform.ControlsMode;
import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.events.PlayerState;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.sleep.SleepTimerDialog;
import ru.bellevio.android.iptv.common.player.sleep.timer.SleepTimerRegistry;
import ru.bellevio.android.iptv.common.provider.ChannelDatabaseHelper;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.reporting.ErrorReporter;
import ru.bellevio.android.iptv.common.tvg.EpgViewModel;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.DeviceUtils;

public class MediaControllerFragment extends Fragment implements
        PlayerEventListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        Observer,
        MediaControllerChannelsFragment.PanelHiddenListener {

    public static final int FLAG_NONE = 0;

    private static final String logTag = MediaControllerFragment.class.getSimpleName();

    /**
     * Only used as a membership test in dispatchKeyEvent to pick out navigation keys; the stored
     * names themselves are never read here.
     */
    private static final SparseArray keyNames = new SparseArray<String>();
    /**
     * Projection for the favourite loader; onLoadFinished reads the same column name back.
     */
    private static final String[] FAVORITE_COLUMNS = { "favorite" };

    /**
     * Handler message codes. Every sender first removes or checks for a pending message of the
     * same code, so at most one of each is queued.
     */
    private static final int MSG_HIDE_CONTROLS = 1;
    private static final int MSG_NOTIFY_CHANGE = 3;
    private static final int MSG_REFRESH_MENU = 4;
    private MediaControllerView controllerView;
    private MediaControllerChannelsFragment channelsFragment;
    /**
     * Bound to the main looper, so each message runs on the UI thread and can touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    // While locked, the hide message also removes the unlock button, so after a
                    // tap the button stays up for one hide timeout.
                    if (screenLocked) {
                        tryHideControls();
                        unlockView.setVisibility(View.GONE);
                    } else if (channelsFragment.isChannelsPanelClosed()) {

                        // don't hide if EPG is shown
                        if (!epgViewModel.isEpgShown()) {
                            boolean canHide;
                            // While casting, the local player state does not matter, so the
                            // controls may always hide.
                            if (ChromecastService.getInstance(getContext()).isConnected()) {
                                canHide = true;
                            } else {
                                // otherwise don't hide while loading / buffering
                                PlaybackService service = PlaybackServiceLocator.getService();
                                PlayerState state = service != null ? service.getStateHolder().getState() : null;
                                // A missing service gives a null state and canHide false, just as
                                // Opening or buffering does. The timer is then re-armed and the
                                // check repeats every hide timeout.
                                canHide = state == PlayerState.Showing || state == PlayerState.Error;
                            }
                            if (canHide) {
                                tryHideControls();
                            } else {
                                restartHideTimer(true);
                            }
                        }
                    }
                    break;
                // Posted 500 ms after the last scheduleDelayedAction call; it collapses the
                // panels.
                case MSG_NOTIFY_CHANGE:
                    resetControls();
                    break;
                // Repeats every 1000 ms while an activity is attached. The chain stops by itself
                // once getActivity returns null, and onDestroy also cancels it.
                case MSG_REFRESH_MENU:
                    boolean attached = true;
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.invalidateOptionsMenu();
                    } else {
                        attached = false;
                    }
                    if (attached) {
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_MENU, 1000);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * While the channel list scrolls, a timeout of 0 reaches displayControls, which cancels any
     * pending hide. Once scrolling goes idle, showControls re-arms the normal hide timeout.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                showControls();
            } else {
                showControlsWithTimeout(0);
            }
        }
    };

    private final FavoriteLoaderCallbacks favoriteLoaderCallbacks = new FavoriteLoaderCallbacks();
    private StreamItem currentItem;
    /**
     * Handed to the controller view as its on-hide callback in onViewCreated.
     */
    private final Runnable showControlsRunnable = this::showControls;

    /**
     * Set by the lock menu item, cleared by the unlock button, and kept across recreation under
     * the "lock_screen" key.
     */
    private boolean screenLocked;
    private View unlockView;
    private EpgViewModel epgViewModel;
    /**
     * Reschedules itself on controllerView every second. removeCallbacks in updateClockView's
     * default branch and in onDestroy stop it.
     */
    private final Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            refreshClock(MediaControllerFragment.this);
            controllerView.postDelayed(this, 1000L);
        }
    };
    private TextView clockView;
    /**
     * Registered with SleepTimerRegistry in onViewCreated and removed in onDestroy.
     */
    private final Runnable timerListener = new SleepTimerCallback(this);

    static {
        keyNames.put(KeyEvent.KEYCODE_DPAD_DOWN, "down");
        keyNames.put(KeyEvent.KEYCODE_DPAD_UP, "up");
        keyNames.put(KeyEvent.KEYCODE_DPAD_LEFT, "left");
        keyNames.put(KeyEvent.KEYCODE_DPAD_RIGHT, "right");
        keyNames.put(KeyEvent.KEYCODE_CHANNEL_DOWN, "channel_down");
        keyNames.put(KeyEvent.KEYCODE_CHANNEL_UP, "channel_up");
        keyNames.put(KeyEvent.KEYCODE_PAGE_DOWN, "page_down");
        keyNames.put(KeyEvent.KEYCODE_PAGE_UP, "page_up");
    }

    /**
     * Used as the delay, in milliseconds, for every MSG_HIDE_CONTROLS message.
     */
    private long getHideTimeout() {
        return AppPreferences.get(getContext()).getControlsHideTimeout();
    }

    /**
     * Hides the old clock view first. In UI mode it uses the app-bar clock, visible only while the
     * controller root is visible. In ALWAYS mode it uses the overlay clock, visible only while the
     * root is hidden. Any other mode stops the ticker. Calling the ticker directly writes the time
     * at once instead of a second later.
     */
    private void updateClockView() {
        if (clockView != null) {
            clockView.setVisibility(View.GONE);
        }

        View v = getView();
        if (v == null) return;

        Context context = getContext();
        if (context == null) return;

        switch (AppPreferences.get(context).getClockMode()) {
            case UI:
                clockView = v.findViewById(R.id.clock_appbar);
                if (controllerView.isRootVisible()) {
                    clockView.setVisibility(View.VISIBLE);
                }
                clockTicker.run();
                break;
            case ALWAYS:
                clockView = v.findViewById(R.id.clock_always);
                if (!controllerView.isRootVisible()) {
                    clockView.setVisibility(View.VISIBLE);
                }
                clockTicker.run();
                break;
            default:
                controllerView.removeCallbacks(clockTicker);
                clockView = null;
                break;
        }
    }

    /**
     * Leaves fullscreen and arms the hide timer. Only whether timeout is zero matters: any
     * non-zero value (5000 or 1) arms the timer with the preference timeout, and zero cancels a
     * pending hide so the controls stay.
     */
    private void displayControls(long timeout) {
        controllerView.setFocusListenerEnabled(true);
        ((VideoActivity) requireActivity()).setFullscreen(false);
        restartHideTimer(timeout != 0);
    }

    /**
     * With no service bound, only the activity is finished.
     */
    private void exitPlayer() {
        PlaybackService service = PlaybackServiceLocator.getService();
        // What a renderer plays goes on; the channel screen's mini controller shows it.
        if (service != null && !service.isTranscoding())
            service.stop();
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Removing first keeps a single pending hide, so each call restarts the countdown from now;
     * start false only cancels.
     */
    private void restartHideTimer(boolean start) {
        handler.removeMessages(MSG_HIDE_CONTROLS);
        if (start) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, getHideTimeout());
        }
    }

    /**
     * Called by the control bar's two visibility listeners. From UI, it moves to the app-bar
     * clock. From ALWAYS, it moves to the overlay clock only if the preference is still ALWAYS and
     * otherwise leaves the clock hidden. If the view is gone, it reuses the current clockView. The
     * text is set at once rather than waiting for the next tick.
     */
    private void updateClock(AppPreferences.ClockMode from) {
        // hidden
        if (clockView == null) return;

        Context context = getContext();
        // detached
        if (context == null) return;

        clockView.setVisibility(View.GONE);
        View v = getView();
        if (v != null) {
            int clockId;
            if (from == AppPreferences.ClockMode.ALWAYS) {
                if (AppPreferences.get(context).getClockMode() != AppPreferences.ClockMode.ALWAYS) {
                    // always mode toggled?
                    return;
                } else {
                    clockId = R.id.clock_always;
                }
            } else {
                clockId = R.id.clock_appbar;
            }
            clockView = v.findViewById(clockId);
        }

        clockView.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
        clockView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads fragment.clockView directly, so it needs a clock view to be selected.
     */
    static void refreshClock(MediaControllerFragment fragment) {
        fragment.clockView.setText(SimpleDateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
    }

    /**
     * Cancels a pending collapse first, so a scheduled MSG_NOTIFY_CHANGE does not fold the panel
     * being opened. With the channels panel closed, it hides the controls without going
     * fullscreen, selects the playing channel and watches list scrolling. Removing before adding
     * prevents a second registration of the same listener. The categories panel opens in either
     * case.
     */
    @MainThread
    void attachScrollListener() {
        // cancel pending collapse
        handler.removeMessages(MSG_NOTIFY_CHANGE);
        if (channelsFragment.isChannelsPanelClosed()) {
            hideControls(false);
            getChannelListFragment().getChannelAdapter().selectCurrent(true, true);

            RecyclerView list = getChannelListFragment().getRecyclerView();
            // just in case
            list.removeOnScrollListener(scrollListener);
            list.addOnScrollListener(scrollListener);
        }

        channelsFragment.openCategoriesPanel();
    }

    /**
     * Returns true if the control bar or the root was visible and got hidden. force also switches
     * the activity to fullscreen even when nothing was visible. The focus listener is turned off
     * before the hide transition starts.
     */
    @MainThread
    public boolean hideControls(boolean force) {

        boolean hidden = false;

        if (controllerView.isControlBarVisible()) {
            controllerView.setFocusListenerEnabled(false);
            controllerView.setVisibleWithTransitions(false);
            hidden = true;
        }

        if (controllerView.isRootVisible()) {
            controllerView.setRootVisible(false);
            hidden = true;
        }

        VideoActivity activity = (VideoActivity) getActivity();
        if (force && activity != null) {
            activity.setFullscreen(true);
        }

        return hidden;
    }

    ChannelListFragment getChannelListFragment() {
        return channelsFragment.getChannelsFragment();
    }

    public MediaControllerChannelsFragment getChannelsFragment() {
        return channelsFragment;
    }

    @Deprecated
    public MediaControllerView getControllerView() {
        return controllerView;
    }

    /**
     * Hides only when not casting, when the screen is locked, or in picture-in-picture. While
     * casting with the screen unlocked, the controls stay and false is returned.
     */
    @MainThread
    public boolean tryHideControls() {
	    boolean hidden = false;
	    VideoActivity activity = (VideoActivity) getActivity();
	    if (activity != null && (!ChromecastService.getInstance(getContext()).isConnected() || screenLocked || activity.isInPictureInPictureMode())) {
	        hidden = hideControls(true);
        }
        return hidden;
    }

    /**
     * A null item or a finishing activity clears currentItem, so the next item counts as a channel
     * change. The category is synced on every call; the rest runs only when the channel differs.
     * currentItem is assigned before restartLoader because onCreateLoader reads it.
     */
    public void onItemChanged(StreamItem item) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || item == null) {
            currentItem = null;
        } else {
            ChannelInfo channel = item.getChannel();
            getChannelListFragment().setCategory(channel.getCategory());
            if (currentItem == null || !channel.isSameChannel(currentItem.getChannel())) {
                // Channel has changed.
                getChannelListFragment().setCurrentNumber(channel.getNumber());
                currentItem = item;

                activity.runOnUiThread(() -> controllerView.setChannel(channel));

                // Reload 'favorite' state
                getLoaderManager().restartLoader(12, null, favoriteLoaderCallbacks);
                channelsFragment.closeTvg(false);
            }
        }

    }

    /**
     * Debounces the collapse: each call pushes it 500 ms past the latest call. For example, calls
     * at 0, 200 and 400 ms collapse at 900 ms. Nothing happens when auto-collapse is off.
     */
    public void scheduleDelayedAction() {
        if (AppPreferences.get(getContext()).isAutoCollapsePanels()) {
            handler.removeMessages(MSG_NOTIFY_CHANGE);
            handler.sendEmptyMessageDelayed(MSG_NOTIFY_CHANGE, 500);
        }
    }

    @MainThread
    public boolean showControls() {
        return showControlsWithTimeout(getHideTimeout());
    }

    /**
     * With the screen locked, the controls are hidden and the unlock button shows for one hide
     * timeout, whatever timeout is passed; the result is true. Otherwise the result is false while
     * a panel or the EPG is open, or in PiP. It is true only when the bar was hidden and the
     * controller view was disabled beforehand.
     */
    @MainThread
    public boolean showControlsWithTimeout(long timeout) {
        boolean showed = false;

        if (screenLocked) {
	        tryHideControls();
            unlockView.setVisibility(View.VISIBLE);
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, getHideTimeout());
            return true;
        } else {
            Activity activity = getActivity();
            // isInPictureInPictureMode exists from API 24 (N), hence the version guard.
            if (activity == null ||
                    !channelsFragment.isChannelsPanelClosed() ||
                    epgViewModel.isEpgShown() ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode())) {
                return false;
            }

            if (!controllerView.isControlBarVisible()) {
                showed = !controllerView.isEnabled();
                controllerView.setVisibleWithTransitions(true);
            }
            displayControls(timeout);
        }
        return showed;
    }

    /**
     * Starts the once-a-second menu refresh that shows the sleep timer's time left.
     */
    void startMenuTicks() {
        // The hasMessages check keeps a second repaint chain from starting alongside a running
        // one.
        if (!handler.hasMessages(MSG_REFRESH_MENU))
            handler.sendEmptyMessage(MSG_REFRESH_MENU);
    }

    /**
     * Adds the playing channel to the favourites or takes it out.
     */
    void setFavorite(boolean favorite) {
        // With nothing playing there is no row to update. The row is matched by the channel's _id.
        if (currentItem == null)
            return;
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        requireContext().getContentResolver().update(ChannelsProvider.getInstance().getChannelsUri(), values,
                "_id=?", new String[] { String.valueOf(currentItem.getChannel().getId()) });
    }

    /**
     * Shows the root, not the control bar, and restarts the auto-hide countdown. It is used after
     * channel-switch keys.
     */
    public void keepControlsVisible() {
        controllerView.setRootVisible(true);
        restartHideTimer(true);
    }

    @Override
    public void onPlayerEvent(PlayerEvent event) {
        switch (event) {
            case SubtitleOutputAttached:
                controllerView.setSubtitlesEnabled(true);
                break;
            case Opening:
                controllerView.setSubtitlesEnabled(false);
                controllerView.setAudioTrackEnabled(false);
                PlaybackService service = PlaybackServiceLocator.getService();
                if (service != null)
                    controllerView.updateCodecMenu(service.getPlayerController().getCodec());
                break;
            case Playing:
                if (handler.hasMessages(MSG_HIDE_CONTROLS)) {
                    restartHideTimer(true);
                }
                controllerView.setAudioTrackEnabled(true);
                break;
        }
    }

    @AnyThread
    @Override
    public void onChanged(Object arg) {
        final StreamItem item = (StreamItem) arg;
        controllerView.post(() -> onItemChanged(item));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The lock item is hidden by preference. The PiP item appears only where the device
        // supports picture-in-picture.
        controllerView.inflateMenu(inflater, menu);

        Context context = requireContext();
        menu.findItem(R.id.menu_lock_screen).setVisible(!AppPreferences.get(context).isLockScreenHidden());
        menu.findItem(R.id.menu_pip).setVisible(DeviceUtils.isPipSupported(context));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_video_player_controller, container, false);
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Undoes what onViewCreated and onViewStateRestored set up. Clearing all three message codes
     * stops delayed callbacks from reaching views after destruction.
     */
    @Override
    public void onDestroy() {
        Context context = requireContext();
        PlaybackServiceLocator.withService(context, player -> {
            player.getPlayerController().setControllerView(null);
            player.getStateHolder().unregisterListener(MediaControllerFragment.this);
        });

        controllerView.removeCallbacks(clockTicker);

        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);

        handler.removeMessages(MSG_HIDE_CONTROLS);
        handler.removeMessages(MSG_NOTIFY_CHANGE);
        handler.removeMessages(MSG_REFRESH_MENU);
        SleepTimerRegistry.removeListener(timerListener);
        SleepTimerRegistry.release();
        AppContainer.getInstance().getCurrentItem().removeObserver(MediaControllerFragment.this);
        super.onDestroy();
    }

    @Override
    public void onHidden() {
        showControls();
    }

    /**
     * The lock flag is set before tryHideControls, so the locked branch hides the controls even
     * while casting. The PiP item is consumed even when no service exists and nothing happens.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_settings) {
            ((VideoActivity) requireActivity()).getDialogs().show(new SettingsAction());
            return true;
        }

        if (itemId == R.id.menu_lock_screen) {
            screenLocked = true;
            tryHideControls();
            return true;
        }

        if (itemId == R.id.menu_sleep_timer) {
            ((VideoActivity) requireActivity()).getDialogs().show(new SleepTimerDialog());
            return true;
        }

        if (itemId == R.id.menu_pip) {
            PlaybackService service = PlaybackServiceLocator.getService();
            if (service != null) {
                ((VideoActivity) requireActivity()).enterPip();
            }
            return true;
        }

        return controllerView.onMenuItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-zero timeout, so controls shown on resume hide again after the preference delay.
        displayControls(getHideTimeout());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("lock_screen", screenLocked);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("clock".equals(key)) {
            updateClockView();
        }
    }

    /**
     * controllerView and channelsFragment are looked up first because the listeners and
     * updateClockView below use them. PostViewCreatedTask is posted, so it runs after this method
     * returns.
     */
    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {

        controllerView = v.findViewById(R.id.controller_view);

        epgViewModel = ViewModelProviders.of(requireActivity()).get(EpgViewModel.class);
        channelsFragment = (MediaControllerChannelsFragment) getChildFragmentManager().
                findFragmentById(R.id.channels_list_container);

        controllerView.setNavListeners(new ControllerNavigationListener(this), new ControllerNavigationCallback(this));
        controllerView.setControlBarListeners(() -> updateClock(AppPreferences.ClockMode.UI),
                () -> updateClock(AppPreferences.ClockMode.ALWAYS));
        controllerView.setHomeClickListener(view -> exitPlayer());
        controllerView.setOnHideCallback(showControlsRunnable);

        updateClockView();

        SleepTimerRegistry.addListener(timerListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
        controllerView.post(new PostViewCreatedTask(MediaControllerFragment.this));

        // Add screen unlock button
        unlockView = v.findViewById(R.id.screen_unlock);
        // Unlocking clears the flag before showControls, which would otherwise take the locked
        // branch again.
        unlockView.setOnClickListener(view -> {
            screenLocked = false;
            unlockView.setVisibility(View.GONE);
            showControls();
        });

    }

    /**
     * Collapses the panels and attaches to the player. The lock flag and the button's visibility
     * are restored only on recreation, when a saved bundle exists.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        resetControls();

        PlaybackServiceLocator.withService(requireContext(), player -> {
            player.getPlayerController().setControllerView(MediaControllerFragment.this.controllerView);
            player.getStateHolder().registerListener(MediaControllerFragment.this);
        });

        if (savedInstanceState != null) {
            screenLocked = savedInstanceState.getBoolean("lock_screen", false);
            unlockView.setVisibility(screenLocked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * First value: the channels panel may open (panel closed, EPG hidden, unlocked). Second value:
     * the categories panel may open (EPG hidden, unlocked). For example, a locked screen gives
     * (false, false), and an open panel with the EPG hidden and unlocked gives (false, true).
     */
    Pair<Boolean, Boolean> getVisibilityFlags() {
        boolean epgHidden = !epgViewModel.isEpgShown();
        boolean hasChannelsPanel = channelsFragment.isChannelsPanelClosed() && epgHidden && !screenLocked;
        boolean hasCategoriesPanel = epgHidden && !screenLocked;
        return Pair.create(hasChannelsPanel, hasCategoriesPanel);
    }

    /**
     * The listener is removed only when the channels panel is open and the categories panel is
     * closed. The channels panel is shown either way.
     */
    void detachScrollListenerIfIdle() {
        if (!(channelsFragment.isChannelsPanelClosed() ||
                channelsFragment.isCategoriesPanelOpen())) {
            getChannelListFragment().getRecyclerView().removeOnScrollListener(scrollListener);
        }
        channelsFragment.showChannelsPanel();
    }

    /**
     * Uses the same listener-removal rule as detachScrollListenerIfIdle, then folds the panels and
     * closes the TV guide.
     */
    void resetControls() {
        if (!(channelsFragment.isChannelsPanelClosed() ||
                channelsFragment.isCategoriesPanelOpen())) {
            getChannelListFragment().getRecyclerView().removeOnScrollListener(scrollListener);
        }

        channelsFragment.collapsePanels();
        channelsFragment.closeTvg(false);
    }

    /**
     * Back acts on key-up but consumes both down and up. Its order: close the TV guide; if panels
     * are closed, hide the controls or else exit; if a panel is open, reset it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (channelsFragment.closeTvg(true)) {
                    return true;
                }

                // exit fullscreen
                if (channelsFragment.isChannelsPanelClosed()) {
                    if (controllerView.isEnabled()) {
                        View decorView = getView();
                        // In touch mode, back skips hiding and exits at once; with a remote it
                        // hides visible controls first.
                        if (decorView == null || !decorView.isInTouchMode()) {
                            if (tryHideControls()) return true;
                        }
                    }
                    exitPlayer();
                } else {
                    resetControls();
                }
            }
            return true;
        }

        // Every other key acts on key-down only; key-ups fall through as not consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

        // Should never be null
        FragmentActivity activity = getActivity();
        if (activity == null)
            return false;

        // Channel by number
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            PinCodeHost host = (PinCodeHost) activity;

            Cursor c = null;
            SQLiteDatabase db = null;

            try {
                db = new ChannelDatabaseHelper(requireContext()).getReadableDatabase();
                c = db.rawQuery("SELECT MAX(number) FROM channels WHERE playlist_id=?",
                        new String[]{ String.valueOf(
                                AppContainer.getInstance().getPlaylistManager().getCurrentPlaylistId()) });


                if (c != null && c.getCount() != 0 && c.moveToFirst()) {
                    int maxNumber = c.getInt(0);
                    host.getDialogs().show(ChannelSwitchAction.newInstance(keyCode, maxNumber + 1));
                }
            } catch (Exception ex) {
                ErrorReporter.getInstance().report(logTag, ex);
            } finally {
                if (c != null) {
                    c.close();
                    db.close();
                }
            }
            return true;
        }

        PlaybackService service;
        boolean handled = false;

        // Navigation
        if (keyNames.get(keyCode) != null) {

            if (channelsFragment.canHandleBack()) {
                handled = channelsFragment.handleDpadKey(keyCode);
            } else if (controllerView.getControlBarState() == ControlsMode.ControlsVisibility.HIDE) {
                // if controls are hidden, change channel
                AppPreferences.ChannelKeyMode mode = AppPreferences.get(getContext()).getChannelKeyMode();
                if (mode == AppPreferences.ChannelKeyMode.DISABLED) {
                    handled = showControls();
                } else {
                    Boolean result = mode.getSwitchDirection(keyCode);
                    // if we can't change channel, show controls.
                    if (result == null) {
                        handled = showControls();
                    } else {
                        if (result) {
                            getChannelListFragment().nextChannel();
                        } else {
                            getChannelListFragment().previousChannel();
                        }
                        keepControlsVisible();
                        handled = true;
                    }
                }
            } else {
                handled = showControls();
            }
        }

        if (handled)
            return true;

        // A repeat count of 0 means the first press, so holding a play/pause key toggles only
        // once.
        boolean keyDownEvent = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        // Various other keys
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return showControls();
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (keyDownEvent) {
                    controllerView.showWhenPlayerReady();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                getChannelListFragment().nextChannel();
                keepControlsVisible();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                getChannelListFragment().previousChannel();
                keepControlsVisible();
                return true;
            // Rewind and fast-forward act, then return false, reporting the key as not consumed.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                service = PlaybackServiceLocator.getService();
                if (service != null) service.getPlayerController().rewind();
                return false;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                service = PlaybackServiceLocator.getService();
                if (service != null) service.getPlayerController().fastForward();
                return false;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (keyDownEvent) controllerView.togglePlayback(false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (keyDownEvent) controllerView.togglePlayback(true);
                return true;
            // Works only when the activity's playlist is the one stored with the last channel;
            // otherwise the key is not consumed. A position of -1 (channel not in the list) leaves
            // the selection unchanged but still shows the controls.
            case KeyEvent.KEYCODE_LAST_CHANNEL:
                AppPreferences preferences = AppPreferences.get(getContext());
                if (((PinCodeHost) getActivity()).getPlaylistId() == preferences.getLastPlaylistId()) {
                    if (keyDownEvent) {
                        int channelId = preferences.getLastChannel();
                        ChannelListFragment listFragment = getChannelListFragment();

                        int position = listFragment.getChannelAdapter().findPosition(channelId);
                        if (position != -1)
                            listFragment.selectPosition(position);

                        showControls();
                    }
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Returns false only while the EPG is shown. With a panel open, it hands off to
     * detachScrollListenerIfIdle, which shows the channels panel.
     */
    public boolean toggleControls() {

	    if (epgViewModel.isEpgShown()) return false;

        if (channelsFragment.isChannelsPanelClosed()) {
            if (controllerView.isControlBarVisible()) {
                tryHideControls();
            } else {
                showControls();
            }
            return true;
        }

        detachScrollListenerIfIdle();
	    return true;
    }

    /**
     * Loads the favourite flag for currentItem, which must be non-null when the loader is created.
     * A missing row or a NULL value counts as not favourite.
     */
    private class FavoriteLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @NonNull
        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            ChannelInfo channelInfo = currentItem.getChannel();
            String selection = "channels._id=?";
            String[] selectionArgs = new String[] { String.valueOf(channelInfo.getId()) };
            return new CursorLoader(requireContext(),
                    ChannelsProvider.getInstance().getChannelsUri(), FAVORITE_COLUMNS, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(@NonNull Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            boolean favorite = false;
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("favorite");
                favorite = !cursor.isNull(column) && cursor.getInt(column) != 0;
            }
            controllerView.setFavorite(favorite);
        }

        @Override
        public void onLoaderReset(@NonNull Loader loader) {
        }
    }
}
