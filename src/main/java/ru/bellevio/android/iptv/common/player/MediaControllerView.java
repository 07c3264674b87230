/*
 * Puts playback controls over the video: it inflates a layout with a toolbar, play/pause,
 * next/previous, aspect-ratio and channel buttons, progress bars and program text, and makes the
 * toolbar the activity's action bar. A self-rescheduling runnable ticks near each whole second of
 * the playback position and refreshes program info while the root is shown, while updateProgress
 * draws each ProgressState on a plain or seekable bar. Three ControlsMode wrappers (root, toolbar,
 * control bar) drive visibility; showing the control bar moves focus and restarts the ticks, and
 * hiding it stops them. The options menu is built in inflateMenu and routed in onMenuItemSelected,
 * using listeners stored earlier. Attaching to a window registers a player event listener on the
 * playback service, and those events drive icon and progress refreshes.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.cast.framework.CastButtonFactory;

import epg.core.data.model.Program;

import free.shams.tv.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.events.PlayerEvent;
import ru.bellevio.android.iptv.common.player.events.PlayerEventListener;
import ru.bellevio.android.iptv.common.player.manager.KeyIncrementSteps;
import ru.bellevio.android.iptv.common.player.manager.PlayerManager;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings.CodecMode;
import ru.bellevio.android.iptv.common.player.progress.CatchupProgressUpdater;
import ru.bellevio.android.iptv.common.player.progress.ProgressController;
import ru.bellevio.android.iptv.common.player.progress.ProgressState;
import ru.bellevio.android.iptv.common.player.progress.ProgressView;
import ru.bellevio.android.iptv.common.player.progress.SeekHelper;
import ru.bellevio.android.iptv.common.player.scheduler.ScheduledTask;
import ru.bellevio.android.iptv.common.player.sleep.timer.SleepTimerRegistry;
import ru.bellevio.android.iptv.common.player.platform.ControlsMode;
import ru.bellevio.android.iptv.common.ui.ChannelLogoLoader;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.DeviceUtils;
import ru.bellevio.android.iptv.common.util.TintUtils;

/**
 * Playback controls shown over the player: toolbar, play/pause and navigation
 * buttons, progress and program information.
 */
public class MediaControllerView extends FrameLayout implements ProgressView {

    /**
     * Log tag, used only when removing the progress runnable fails.
     */
    private static final String TAG = "MediaController";
    /**
     * The constructor casts the context to this type, so the view can only be created inside an
     * AppCompatActivity.
     */
    private AppCompatActivity activity;

    private View rootView;
    private View progressContainer;
    private ImageButton pauseButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageView iconView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView timeDescriptionView;
    private Runnable onHideCallback;
    /**
     * Package-visible, unlike the other views; setEnabled turns it off while casting, whatever the
     * requested state.
     */
    Button aspectRatioButton;
    private Toolbar toolbar;
    private ActionBar actionBar;
    private View channelsButton;
    private PlayerManager playerManager;
    private ProgressController progressController;
    private SeekHelper seekHelper;
    private DateFormat timeFormat;
    /**
     * Its show hook moves focus to the channels button and restarts the ticks; its hide hook stops
     * the ticks.
     */
    private ControlsMode controlBarVisibility;
    // This bar is used for both ProgressBar and SeekBar.
    private ProgressBar seekBar;
    /**
     * Found lazily by selectProgressBar and kept for the view's life; it mirrors the main bar's
     * max and progress and is shown only while a titled program is known.
     */
    private ProgressBar secondaryProgressBar;
    private View.OnClickListener homeClickListener;
    private Menu optionsMenu;
    private MenuItem audioTrackItem;
    private MenuItem.OnMenuItemClickListener audioTrackListener;
    private MenuItem.OnMenuItemClickListener subtitlesListener;
    /**
     * Wraps this whole view; isRootVisible decides whether a tick refreshes program info.
     */
    private ControlsMode rootVisibility;
    private ControlsMode toolbarVisibility;
    private FavoriteListener favoriteListener;
    private MenuItem favoriteItem;
    /**
     * Three states: null hides the favorite menu item, and true or false picks its title, star
     * icon and check mark.
     */
    private Boolean favorite;
    private View.OnClickListener nextListener, prevListener;
    private CodecListener codecListener;
    private MenuItem subtitlesItem;
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener;
    private SubMenu codecSubMenu;
    /**
     * Null until updateCodecMenu first runs; it lets that method skip rebuilding the submenu when
     * nothing changed.
     */
    private CodecState codecState;
    private final View.OnClickListener pauseClickListener = new PauseClickListener(this);
    private final SeekBarListener seekListener = new SeekBarListener();
    /**
     * Reposts itself so that it fires just after the next whole second of the position: at 12345
     * the next run comes 1000 - 345 = 655 later, and while the user drags it runs every 1000. Only
     * the branch for a shown root checks updating, and a cleared flag there ends the loop without
     * a repost.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            long delay;

            if (!seekListener.isTracking() && isRootVisible()) {
                delay = seekHelper.getPosition();
                if (!updating.get()) {
                    return;
                }
                updateProgramInfo(seekHelper.getProgram());
            } else {
                delay = !seekListener.isTracking() ? seekHelper.getPosition() : 0L;
            }

            // Update progress later.
            postDelayed(progressUpdater, 1000L - delay % 1000L);
        }
    };

    /**
     * Returns the current bar when its being a SeekBar matches the request; otherwise it hides
     * that bar, looks up the other layout bar and sets it up. The first call finds no bar, so it
     * always does the lookup.
     */
    @MainThread
    private ProgressBar selectProgressBar(final boolean seek) {

        if (seekBar != null) {
            if ((seekBar instanceof SeekBar) == seek) {
                return seekBar;
            }

            seekBar.setVisibility(GONE);
        }

        if (secondaryProgressBar == null) {
            secondaryProgressBar = rootView.findViewById(R.id.mediacontroller_progress_secondary);
            TintUtils.tintProgressBar(secondaryProgressBar);
            secondaryProgressBar.setVisibility(INVISIBLE);
        }

        // Reset to the 1000 scale on each switch; updateProgress later replaces it with the
        // state's max.
        secondaryProgressBar.setMax(1000);

        // Configure progress/seek bar.
        seekBar = rootView.findViewById(seek
            ? R.id.mediacontroller_progress_seek
            : R.id.mediacontroller_progress);

        TintUtils.tintProgressBar(seekBar);
        seekBar.setMax(1000);

        // The type comes from the layout view behind the chosen id, so only a real SeekBar gets
        // the drag listener and a key step.
        if (seekBar instanceof SeekBar){
            final SeekBar seekBar = (SeekBar) this.seekBar;
            seekBar.setOnSeekBarChangeListener(seekListener);
            // The same step that updateProgress applies once max passes 10000; while seeking,
            // SeekBarListener replaces it from the step table.
            seekBar.setKeyProgressIncrement(10 * 1000);
        }

        seekBar.setVisibility(VISIBLE);

        return seekBar;
    }

    /**
     * A missing listener leaves the button disabled. The constructor calls this before any
     * listener is set, so both buttons start disabled.
     */
    private void updateNavButtons() {
        nextButton.setOnClickListener(nextListener);
        nextButton.setEnabled(nextListener != null);
        prevButton.setOnClickListener(prevListener);
        prevButton.setEnabled(prevListener != null);
    }

    /**
     * Enables every control, focuses pause and then runs the hide callback, as any other user
     * interaction does.
     */
    public static void showAndFocusPause(MediaControllerView view) {
        view.setEnabled(true);
        view.pauseButton.requestFocus();
        view.runHideCallback();
    }

    /**
     * Moves focus to the channels button only when nothing here has focus or the toolbar holds it,
     * so a focused play or nav button keeps focus. The ticks restart either way; this runs as the
     * control bar's show hook.
     */
    public static void focusChannelsIfNeeded(MediaControllerView view) {

        if (!view.hasFocus() || view.toolbar.hasFocus()) {
            view.setEnabled(true);
            view.channelsButton.requestFocus();
        }

        view.startProgressUpdates();
    }

    /**
     * Needs audioTrackItem to exist; setAudioTrackEnabled ensures that by deferring the call until
     * inflateMenu. Enabling asks the engine for its tracks, and the item's state is set when the
     * answer arrives.
     */
    public void setAudioTrackVisible(final boolean enable) {
        if (enable) {
            playerManager.query(BasePlayerEngine::getAudioTracks)
                .thenAccept(this::updateAudioTrackTooltip);
        } else {
            audioTrackItem.setVisible(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioTrackItem.setTooltipText(null);
            }
        }
    }

    /**
     * The item shows only when there is more than one track. From API 26 on, the tooltip names the
     * selected track, and it is cleared when nothing is selected (index -1) or the item is hidden.
     */
    private void updateAudioTrackTooltip(final BasePlayerEngine.TrackList trackList) {
        final boolean visible = trackList.items.size() > 1;
        audioTrackItem.setVisible(visible);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            audioTrackItem.setTooltipText(visible && trackList.selected != -1
                ? trackList.items.get(trackList.selected)
                : null);
        }
    }

    /**
     * Visible only with two or more tracks; a call that comes before the menu exists is ignored.
     */
    public void updateSubtitlesVisibility(BasePlayerEngine.TrackList trackList) {
        boolean visible = trackList.items.size() > 1;
        if (subtitlesItem != null) {
            subtitlesItem.setVisible(visible);
        }
    }

    /**
     * The chromecast menu goes in first and the menu is stored before the codec submenu is
     * rebuilt, because updateCodecMenu returns early while optionsMenu is null. The player menu is
     * added afterwards. Returns true, so the menu is always shown.
     */
    public boolean inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.chromecast_menu, menu);

        optionsMenu = menu;

        if (codecState != null) {
            // Force the codec menu to be rebuilt.
            codecState.codecSelected = false;
            updateCodecMenu(codecState.codec);
        }

        inflater.inflate(R.menu.video_player_menu, menu);

        // Settings are hidden while a cast session is connected and shown otherwise.
        menu.findItem(R.id.menu_settings).setVisible(!ChromecastService.getInstance(activity).isConnected());

        final long sleep = SleepTimerRegistry.getRemainingSeconds();
        // Zero remaining seconds means no timer is running, and the item keeps its default title.
        if (sleep != 0) {
            menu.findItem(R.id.menu_sleep_timer).setTitle(activity.getString(R.string.sleep_in,
                    formatSleepTimer(sleep)));
        }

        favoriteItem = menu.findItem(R.id.menu_favorite);
        updateFavoriteItem();

        audioTrackItem = menu.findItem(R.id.menu_audio_track);
        // Replays the last visibility request made before the menu existed, now that the item can
        // be changed.
        if (pendingAudioTrackAction != null) {
            pendingAudioTrackAction.run();
        }
        subtitlesItem = menu.findItem(R.id.menu_subtitles);

        // Add chromecast button if it's available.
        Context context = getContext();

        if (ChromecastService.getInstance(context).isCastAvailable()
            && AppPreferences.get(context).isChromecastEnabled()) {
            // The cast button needs both a usable cast service and the user's preference, and it
            // is set up with the application context.
            CastButtonFactory.setUpMediaRouteButton(context.getApplicationContext(), menu, R.id.menu_chromecast);
        }

        return true;
    }

    /**
     * Turns seconds into [h:]mm:ss, with the hour shown only when it is nonzero. For 3725: minutes
     * 62, hours 1, minutes 2, seconds 5, giving "1:02:05"; 65 gives "01:05".
     */
    private static String formatSleepTimer(final long sleep) {
        long minutes = sleep / 60;
        final long hours = minutes / 60;
        minutes = minutes % 60;
        long seconds = sleep % 60;

        final StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours);
            builder.append(':');
        }
        if (minutes < 10) {
            builder.append('0');
        }
        builder.append(minutes);

        builder.append(':');
        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);

        return builder.toString();
    }

    /**
     * The last codec shown, whether the submenu is currently built, and whether casting was on at
     * that time; a change in any of these makes updateCodecMenu rebuild.
     */
    private static class CodecState {
        PlayerSettings.CodecMode codec;
        boolean codecSelected;
        boolean chromecastActive;
    }

    /**
     * An empty marker type. onMenuItemSelected casts it to PlayerCodecListener to reach its
     * player, so any other implementation throws ClassCastException there.
     */
    public interface CodecListener {
    }

    /**
     * Codec items count only while a codec listener is set, and subtitle and audio items need
     * their listener. An audio click also hides its item. Home is always consumed, even without a
     * listener, and any other id returns false so the caller can handle it.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (codecListener != null) {
            if (itemId == R.id.menu_codec_hardware) {
                ((PlayerCodecListener)codecListener).player.onCodecSelected(CodecMode.HARDWARE);
                return true;
            } else if (itemId == R.id.menu_codec_hardware_plus) {
                ((PlayerCodecListener)codecListener).player.onCodecSelected(CodecMode.HARDWARE_PLUS);
                return true;
            } else if (itemId == R.id.menu_codec_software) {
                ((PlayerCodecListener)codecListener).player.onCodecSelected(CodecMode.SOFTWARE);
                return true;
            }
        }

        if (itemId == R.id.menu_subtitles && subtitlesListener != null) {
            subtitlesListener.onMenuItemClick(item);
            return true;
        }

        if (itemId == R.id.menu_audio_track && audioTrackListener != null) {
            audioTrackListener.onMenuItemClick(item);
            setAudioTrackEnabled(false);
            return true;
        }

        if (itemId == R.id.menu_favorite) {
            // The check mark holds the current state set by updateFavoriteItem, so the toggle
            // flips it. The item is redrawn before the player is told.
            boolean toFavorite = !item.isChecked();
            favorite = toFavorite;
            updateFavoriteItem();
            ((PlayerFavoriteListener)favoriteListener).player.setFavorite(toFavorite);
            return true;
        }

        if (itemId == android.R.id.home) {
            if (homeClickListener != null) {
                homeClickListener.onClick(this);
            }
            return true;
        }

        return false;
    }

    /**
     * Needs favoriteItem to exist; setFavorite skips this call until inflateMenu has found the
     * item.
     */
    @MainThread
    private void updateFavoriteItem() {
        if (null != favorite) {
            favoriteItem.setTitle(favorite ? R.string.channel_option_remove_from_favorites : R.string.channel_option_add_to_favorites);
            // The bar's word is short beside the clock; the star's colour tells the two states apart.
            TintUtils.setIconWithTitle(favoriteItem, activity, favorite ? R.drawable.ic_star : R.drawable.ic_star_empty,
                    R.string.favorites);
            favoriteItem.setChecked(favorite);
            favoriteItem.setVisible(true);
        } else {
            favoriteItem.setVisible(false);
        }
    }

    @MainThread
    public void setRootVisible(final boolean visible) {
        rootVisibility.setVisible(visible);
    }

    /**
     * The logo loader gets both the name and the logo of the channel. Program info is cleared
     * here, and the next tick that reads a program from seekHelper fills it in again.
     */
    @MainThread
    public void setChannel(final ChannelInfo channel) {
        final String channelTitle = DeviceUtils.getChannelName(activity, channel);
        titleView.setText(channelTitle);

        ChannelLogoLoader.getInstance(getContext()).load(
            channel.getName(),
            channel.getLogo(),
            iconView);

        // The toolbar title changes only when the device setting asks for the channel there;
        // otherwise it keeps its earlier text.
        if (actionBar != null && DeviceUtils.showChannelInToolbar(activity)) {
            actionBar.setTitle(channelTitle);
        }

        updateProgramInfo(null);
    }

    @MainThread
    private void updateProgramInfo(@Nullable final Program program) {
        if (program == null
                || CatchupProgressUpdater.isNoTitleProgram(activity, program)) {
            descriptionView.setText(null);
            timeDescriptionView.setText(null);
            actionBar.setSubtitle(null);
            if (secondaryProgressBar != null) {
                secondaryProgressBar.setVisibility(INVISIBLE);
            }
            return;
        }

        final String programTitle = program.getTitle();

        descriptionView.setText(programTitle);
        if (DeviceUtils.showProgramInToolbar(activity)) {
            actionBar.setSubtitle(programTitle);
        } else {
            actionBar.setSubtitle(null);
        }

        final String startTime = timeFormat.format(new Date(program.getStartTime()));
        final String endTime = timeFormat.format(new Date(program.getEndTime()));
        timeDescriptionView.setText(String.format("%s - %s", startTime, endTime));

        if (secondaryProgressBar != null) {
            secondaryProgressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing when codec, cast state and a built submenu all match the saved state. The state
     * is saved even before the menu exists so inflateMenu can rebuild it later. The submenu shows
     * only for a nonzero codec when not casting, or when casting with the cast-codec preference
     * on.
     */
    public void updateCodecMenu(CodecMode codec) {
        boolean chromecast = ChromecastService.getInstance(activity).isConnected();

        if (codecState == null
            || !codecState.codecSelected
            || codecState.codec != codec
            || codecState.chromecastActive != chromecast) {

            if (codecState == null) {
                codecState = new CodecState();
            }

            codecState.codec = codec;
            codecState.chromecastActive = chromecast;

            // The state is already stored, so the rebuild inflateMenu forces will use this codec.
            if (optionsMenu == null) return;

            final boolean selected = codec != null && (!chromecast || AppPreferences.get(activity).isChromecastCodecEnabled());
            if (codecSubMenu != null) {
                // The old submenu is removed before a new one is added, so the menu never holds
                // two codec entries.
                optionsMenu.removeItem(R.id.menu_codec);
                codecSubMenu = null;
                codecState.codecSelected = false;
            }

            if (selected) {
                codecState.codecSelected = true;

                // Made with an empty title; the switch below sets the title to the active mode.
                codecSubMenu = optionsMenu.addSubMenu(R.id.group_settings, R.id.menu_codec, 1, "");

                // Show Codec item to toolbar
                MenuItemCompat.setShowAsAction(codecSubMenu.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);

                codecSubMenu.add(0, R.id.menu_codec_hardware, 0, R.string.codec_hardware);

                // add option for HW+ mode.
                if (!chromecast) {
                    codecSubMenu.add(0, R.id.menu_codec_hardware_plus, 0, R.string.codec_hardware_plus);
                }

                codecSubMenu.add(0, R.id.menu_codec_software, 0, R.string.codec_software);

                // Group 0 is made exclusive, so at most one mode carries a check mark.
                codecSubMenu.setGroupCheckable(0, true, true);

                // Tint through all hierarchy.
                TintUtils.tintMenuItem(codecSubMenu.getItem(), getContext(), getContext());

                final MenuItem hw = codecSubMenu.findItem(R.id.menu_codec_hardware);
                final MenuItem hwPlus = codecSubMenu.findItem(R.id.menu_codec_hardware_plus);
                final MenuItem sw = codecSubMenu.findItem(R.id.menu_codec_software);

                // Uncheck all modes.
                hw.setChecked(false);
                if (hwPlus != null) hwPlus.setChecked(false);
                sw.setChecked(false);

                // Reached only when selected is true, which needs a nonzero codec, so the switch
                // never gets null.
                switch (codec) {
                    case HARDWARE:
                        hw.setChecked(true);
                        codecSubMenu.getItem().setTitle(R.string.codec_hardware);
                        break;

                    case HARDWARE_PLUS:
                        // Force software decoding for chromecast.
                        if (chromecast) {
                            sw.setChecked(true);
                            codecSubMenu.getItem().setTitle(R.string.codec_software);
                        } else {
                            if (hwPlus != null) hwPlus.setChecked(true);
                            codecSubMenu.getItem().setTitle(R.string.codec_hardware_plus);
                        }
                        break;

                    case SOFTWARE:
                        sw.setChecked(true);
                        codecSubMenu.getItem().setTitle(R.string.codec_software);
                        break;
                }
            }
        }
    }

    /**
     * The menu item is updated now if it exists; otherwise inflateMenu applies the stored value
     * when it finds the item.
     */
    @MainThread
    public void setFavorite(final Boolean favorite) {
        if (favorite != this.favorite) {
            this.favorite = favorite;
            if (favoriteItem != null) {
                updateFavoriteItem();
            }
        }
    }

    /**
     * An empty marker type; a favorite click casts it to PlayerFavoriteListener to reach its
     * player.
     */
    interface FavoriteListener {
    }

    /**
     * Also builds a focus listener that runs the callback whenever focus moves from one view to
     * another, but not when focus comes from or goes to nothing. It is registered only through
     * setFocusListenerEnabled.
     */
    public void setOnHideCallback(Runnable callback) {
        this.onHideCallback = callback;
        focusChangeListener = (oldFocus, newFocus) -> {
            if (oldFocus != null && newFocus != null) {
                onHideCallback.run();
            }
        };
    }

    /**
     * The aspect-ratio and channels listeners go straight onto their buttons. The audio, codec,
     * subtitle and favorite listeners are stored for onMenuItemSelected.
     */
    public void setListeners(View.OnClickListener aspectRatioListener,
                             MenuItem.OnMenuItemClickListener audioTrackListener,
                             CodecListener codecListener,
                             MenuItem.OnMenuItemClickListener subtitlesListener,
                             View.OnClickListener channelsListener,
                             FavoriteListener favoriteListener) {
        aspectRatioButton.setOnClickListener(aspectRatioListener);

        this.audioTrackListener = audioTrackListener;
        this.codecListener = codecListener;
        this.subtitlesListener = subtitlesListener;

        channelsButton.setOnClickListener(channelsListener);
        this.favoriteListener = favoriteListener;
    }

    public void setHomeClickListener(View.OnClickListener l) {
        homeClickListener = l;
    }

    /**
     * Both buttons become visible even with a null listener; that one then stays disabled.
     */
    public void setNavListeners(OnClickListener nextListener,
                                OnClickListener prevListener) {
        this.nextListener = nextListener;
        this.prevListener = prevListener;
        updateNavButtons();
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
    }

    /**
     * The order matters: the layout must be inflated before selectProgressBar and the findViewById
     * calls, and timeFormat must exist before measureTimeWidth. The final startProgressUpdates
     * runs before attachment, so only onAttachedToWindow attaches the progress controller.
     */
    public MediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (AppCompatActivity) context;
        playerManager = PlayerManager.getInstance(context);
        progressController = new ProgressController(activity, this);
        seekHelper = progressController.getSeekHelper();

        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Inflated without a parent, then added below with MATCH_PARENT in both directions.
        rootView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.widget_media_controller, null);

        View controlBar = rootView.findViewById(R.id.control_bar);
        pauseButton = rootView.findViewById(R.id.pause);
        pauseButton.setOnClickListener(pauseClickListener);
        nextButton = rootView.findViewById(R.id.next);
        prevButton = rootView.findViewById(R.id.prev);
        progressContainer = rootView.findViewById(R.id.media_controller_progress);
        // The plain bar is used at start; updateProgress switches to the seek bar once a state is
        // visible and seekable.
        selectProgressBar(false).setProgress(0);

        timeEndView = rootView.findViewById(R.id.time_end);
        measureTimeWidth(timeEndView);
        timeCurrentView = rootView.findViewById(R.id.time_current);
        measureTimeWidth(timeCurrentView);

        timeDescriptionView = rootView.findViewById(R.id.time_description);
        aspectRatioButton = rootView.findViewById(R.id.aspect_ratio);

        // Apply a tint for the button's image.
        final ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.color.media_button);
        TextViewCompat.setCompoundDrawableTintList(aspectRatioButton, colorStateList);

        channelsButton = rootView.findViewById(R.id.channels);

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setEnabled(false);

        // From here on, the activity's action bar is this toolbar, and the title and subtitle
        // calls below write to it.
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        // Left empty until setChannel supplies the channel name.
        actionBar.setTitle("");

        actionBar.setDisplayHomeAsUpEnabled(true);

        if (DeviceUtils.showHeader(activity)) {
            final View header = rootView.findViewById(R.id.appbar_header);
            header.setVisibility(VISIBLE);
        }

        updateNavButtons();

        titleView = rootView.findViewById(R.id.title);
        descriptionView = rootView.findViewById(R.id.description);
        iconView = rootView.findViewById(R.id.icon);

        addView(rootView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Configure visibility.
        rootVisibility = ControlsMode.of(this);
        toolbarVisibility = ControlsMode.of(toolbar);

        controlBarVisibility = ControlsMode.of(controlBar);
        controlBarVisibility.setOnShow(() -> focusChannelsIfNeeded(this));
        controlBarVisibility.setOnHide(this::cancelProgressUpdates);

        seekMessageView = rootView.findViewById(R.id.seek_message);

        startProgressUpdates();
    }

    /**
     * Measures a sample late time, 12:59:59, in the device format, then clears the text and fixes
     * the width 10% wider, so the label does not resize as the time changes. A measured 100 px
     * gives 110.
     */
    private void measureTimeWidth(final TextView view)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);

        view.setText(timeFormat.format(calendar.getTime()));
        view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int width = view.getMeasuredWidth();

        view.setText(null);
        view.setWidth((int) (width * 1.1f));
    }

    /**
     * A static entry point that runs the hide callback.
     */
    public static void notifyHidden(MediaControllerView view) {
        view.runHideCallback();
    }

    /**
     * The control bar's hooks fire as part of this, so showing focuses the channels button and
     * restarts the ticks.
     */
    public void setVisibleWithTransitions(final boolean visible) {
        toolbarVisibility.setVisible(visible);
        controlBarVisibility.setVisible(visible);
        rootVisibility.setVisible(visible);
    }

    /**
     * These hooks go onto the root visibility, not the control bar's, which keeps its own focus
     * and progress hooks.
     */
    public void setControlBarListeners(final Runnable show, final Runnable hide) {
        rootVisibility.setOnShow(show);
        rootVisibility.setOnHide(hide);
    }

    public boolean isRootVisible() {
        return rootVisibility.isVisible();
    }

    public boolean isControlBarVisible() {
        return controlBarVisibility.isVisible();
    }

    /**
     * The flag is set before posting so that the runnable, when it finds the root visible, keeps
     * rescheduling itself.
     */
    @MainThread
    public void startProgressUpdates() {
        updating.set(true);
        post(progressUpdater);
        // The bar's ticks run on the engine, whose reset for a new stream drops them.
        if (isAttachedToWindow())
            progressController.attach();
    }

    /**
     * Set by startProgressUpdates and cleared by stopProgress; progressUpdater reads it.
     */
    private final AtomicBoolean updating = new AtomicBoolean();

    /**
     * The view is shown and pause focused only after the player manager has run the ready action.
     */
    public void showWhenPlayerReady() {
        PlayerManager.getInstance(getContext()).execute(PlayerReadyAction.INSTANCE)
                .thenRun(() -> showAndFocusPause(MediaControllerView.this));
    }

    private void runHideCallback() {
        if (onHideCallback != null) {
            onHideCallback.run();
        }
    }

    /**
     * Before inflateMenu has found the item, the request is stored and replayed there; a later
     * request replaces an earlier one.
     */
    public void setAudioTrackEnabled(final boolean enabled) {
        final Runnable audioTrackUpdater = () -> setAudioTrackVisible(enabled);
        if (audioTrackItem != null) {
            audioTrackUpdater.run();
        } else {
            pendingAudioTrackAction = audioTrackUpdater;
        }
    }

    /**
     * One instance, so the same object is added in onAttachedToWindow and removed in
     * onServiceDetached.
     */
    private final PlayerStateListener playerEventListener = new PlayerStateListener();


    /**
     * Pauses or resumes through the player manager, then shows the controls and focuses pause.
     */
    public void togglePlayback(final boolean pause) {
        PlayerManager.getInstance(getContext()).execute(pause
                ? BasePlayerEngine::pause
                : BasePlayerEngine::resume)
            .thenRun(() -> showAndFocusPause(MediaControllerView.this));
    }

    private Runnable pendingAudioTrackAction;

    /**
     * The icon change runs on the UI thread, so callers on any thread can use it.
     */
    public void setPlayPauseIcon(final boolean isPlaying) {
        ((Activity) getContext()).runOnUiThread(
            () -> pauseButton.setImageResource(isPlaying
                ? R.drawable.ic_pause_white_36dp
                : R.drawable.ic_play_arrow_white_36dp));
    }

    /**
     * Enabling asks the engine for subtitle tracks, and updateSubtitlesVisibility decides whether
     * to show the item; disabling hides it if it exists.
     */
    public void setSubtitlesEnabled(final boolean isSelected) {
        if (isSelected) {
            playerManager.query(BasePlayerEngine::getSubtitlesTracks)
                .thenAccept(this::updateSubtitlesVisibility);
        } else {
            if (subtitlesItem != null)
                subtitlesItem.setVisible(false);
        }
    }

    /**
     * Trackball movement counts as interaction; returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        runHideCallback();
        return false;
    }

    /**
     * Only the first down press of a key runs the hide callback; repeats, key-up events, volume
     * keys and the camera key do not. Every event is still dispatched normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final boolean notifyHidden =
                event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                        && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                        && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                        && keyCode != KeyEvent.KEYCODE_CAMERA;

        if (notifyHidden) {
            runHideCallback();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Show a text view for seek string.
     */
    public void showSeekMessage(String message) {
        seekMessageView.setText(message);

        seekMessageView.setVisibility(VISIBLE);

        if (messageHandler.hasMessages(MESSAGE_SEEK)) {
            messageHandler.removeMessages(MESSAGE_SEEK);
        }

        messageHandler.sendEmptyMessageDelayed(MESSAGE_SEEK, 1500);
    }

    /**
     * Built without a looper, so it uses the looper of the thread that builds the view. Its only
     * job is to clear and hide the seek message.
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == MESSAGE_SEEK) {
                seekMessageView.setText(null);
                seekMessageView.setVisibility(GONE);
            }
            return false;
        }
    });

    /**
     * The seek bar is chosen only when the state is both visible and seekable. A hidden state
     * blanks the time labels and, if the control bar is up with nothing focused here, moves focus
     * to channels. While the user drags, only the labels change, so the thumb is not pulled back.
     */
    @MainThread
    public void updateProgress(ProgressState state) {
        final ProgressBar bar = selectProgressBar(state.visible && state.seekable);

        progressContainer.setVisibility(state.visible ? VISIBLE : INVISIBLE);

        if (!state.visible) {
            timeCurrentView.setText("");
            timeEndView.setText("");

            if (isControlBarVisible() && !hasFocus()) {
                channelsButton.requestFocus();
            }
        } else {
            timeCurrentView.setText(state.currentTime);
            timeEndView.setText(state.endTime);
        }

        if (seekListener.isTracking()) {
            return;
        }

        int max = state.max;
        bar.setMax(max);
        // A key step of 10000 is set only when the range is larger than that step.
        if (state.max > 10 * 1000 && bar instanceof SeekBar) {
            ((SeekBar) bar).setKeyProgressIncrement(10000);
        }
        bar.setProgress(state.progress);

        bar.setVisibility(VISIBLE);

        // Keeps the secondary bar at the same max and progress as the main bar.
        if (secondaryProgressBar != null) {
            secondaryProgressBar.setMax(state.max);
            secondaryProgressBar.setProgress(state.progress);
        }
    }

    /**
     * The what value the handler matches to clear the seek message.
     */
    private static final int MESSAGE_SEEK = 1;
    private TextView seekMessageView;
    private TextView timeCurrentView;
    private TextView timeEndView;

    // Tracks user seeking on the seek bar; progress updates are paused while seeking.
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        // True while the user is seeking.
        private boolean seeking;
        /**
         * The step table given to KeyIncrementSteps: getIncrement picks the key step for a seek
         * position, and reset gives the step set back when seeking ends.
         */
        private final KeyIncrementSteps incrementSteps =
                new KeyIncrementSteps(new int[]{10000, 20, 30000, 50, 60000});

        boolean isTracking() {
            return seeking;
        }

        /**
         * Called on pause, on a change in seekability and when a drag ends. A plain ProgressBar
         * only has its flag cleared.
         */
        public void resetSeek(final ProgressBar bar) {
            seeking = false;
            if (bar instanceof SeekBar) {
                final SeekBar seekBar = (SeekBar) bar;
                seekBar.setKeyProgressIncrement(incrementSteps.reset());
            }
        }

        @Override
        public void onProgressChanged(final SeekBar bar, final int value, final boolean fromUser) {
            if (!fromUser)
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;

            final int pos = seekHelper.calculatePosition(bar, value, System.currentTimeMillis());

            onStartTrackingTouch(bar);
            seeking = true;

            final int increment = incrementSteps.getIncrement(pos);
            bar.setKeyProgressIncrement(increment);

            seekHelper.seek(pos, System.currentTimeMillis());
        }

        /**
         * Stops the ticks so they do not move the thumb during the drag, then tells seekHelper
         * that seeking has begun.
         */
        @Override
        public void onStartTrackingTouch(final SeekBar bar) {
            runHideCallback();
            seeking = true;
            MediaControllerView.stopProgress(MediaControllerView.this);
            seekHelper.startSeeking();
        }

        /**
         * The key step is restored and the play icon refreshed from the player, if the service is
         * bound, before the ticks restart.
         */
        @Override
        public void onStopTrackingTouch(final SeekBar bar) {
            resetSeek(bar);

            // Update icon.
            final PlaybackService service = PlaybackServiceLocator.getService();
            if (service != null) setPlayPauseIcon(service.getPlayer().isPlaying());

            runHideCallback();
            startProgressUpdates();
        }
    }

    /**
     * The flag is cleared before the pending ticks are removed, so a tick that runs in between
     * stops when it finds the root visible. A failed removal is only logged.
     */
    static void stopProgress(MediaControllerView view) {
        view.updating.set(false);
        try {
            view.removeCallbacks(view.progressUpdater);
        } catch (final IllegalArgumentException e) {
            Log.w(TAG, "already removed");
        }
    }

    /**
     * Stops the ticks only while isControlBarVisible reports true; otherwise it does nothing.
     */
    public void cancelProgressUpdates() {
        if (isControlBarVisible()) {
            stopProgress(MediaControllerView.this);
        }
    }

    /**
     * Runs the task on the UI thread of the activity that owns the view.
     */
    static void runOnUi(MediaControllerView view, final Runnable r) {
        ((Activity) view.getContext()).runOnUiThread(r);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return MediaControllerView.class.getName();
    }

    /**
     * Removes the listener before adding it, so enabling twice never registers it twice. This does
     * nothing until setOnHideCallback has built the listener.
     */
    public void setFocusListenerEnabled(final boolean enabled) {
        if (focusChangeListener == null) return;

        final ViewTreeObserver observer = getViewTreeObserver();
        observer.removeOnGlobalFocusChangeListener(focusChangeListener);
        if (enabled) {
            observer.addOnGlobalFocusChangeListener(focusChangeListener);
        }
    }

    @Deprecated
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        pauseButton.setEnabled(enabled);
        nextButton.setEnabled(enabled && nextListener != null);
        prevButton.setEnabled(enabled && prevListener != null);
        if (ChromecastService.getInstance(activity).isConnected()) {
            aspectRatioButton.setEnabled(false);
        } else {
            aspectRatioButton.setEnabled(enabled);
        }

        if (enabled) {
            channelsButton.setFocusable(true);
            pauseButton.setFocusable(true);
            nextButton.setFocusable(true);
            prevButton.setFocusable(true);
            aspectRatioButton.setFocusable(true);

            if (DeviceUtils.isFocusableInTouchMode(activity)) {
                channelsButton.setFocusableInTouchMode(true);
                pauseButton.setFocusableInTouchMode(true);
                nextButton.setFocusableInTouchMode(true);
                prevButton.setFocusableInTouchMode(true);
                aspectRatioButton.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Returns the control bar's ControlsMode state.
     */
    public ControlsMode.ControlsVisibility getControlBarState() {
        return controlBarVisibility.getState();
    }

    /**
     * Touches on the view itself are never consumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return false;
    }

    /**
     * Attaches the progress controller and, once the playback service is available, registers the
     * player event listener.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        progressController.attach();

        PlaybackServiceLocator.withService(activity, playbackService -> {
            playbackService.addListener(playerEventListener);
        });
    }

    /**
     * Removes the event listener and cancels the player's scheduled progress task.
     */
    public void onServiceDetached(PlaybackService playbackService) {
        playbackService.removeListener(playerEventListener);
        playbackService.getPlayer().getScheduler().cancel(ScheduledTask.PROGRESS);
    }

    /**
     * Also drops a pending seek-message removal, so the handler holds no message once the view is
     * detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        progressController.detach();

        PlaybackServiceLocator.withService(activity, playbackService -> onServiceDetached(playbackService));

        messageHandler.removeMessages(MESSAGE_SEEK);
    }

    /**
     * Reloads the action bar height and the toolbar title and subtitle styles from the theme after
     * a configuration change. A zero result means the attribute was not found, and the old value
     * is kept.
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (toolbar == null) return;

        Context context = toolbar.getContext();

        // Update toolbar size.
        TypedArray typedArray = context.obtainStyledAttributes(new int [] {R.attr.actionBarSize});

        int defaultSize = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
        if (defaultSize != 0) {
            toolbar.setMinimumHeight(defaultSize);
        }

        typedArray = context.obtainStyledAttributes(R.style.Widget_AppCompat_Toolbar, new int[] {R.attr.titleTextAppearance});
        int appearanceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        if (appearanceId != 0) {
            toolbar.setTitleTextAppearance(context, appearanceId);
        }

        typedArray = context.obtainStyledAttributes(R.style.Widget_AppCompat_Toolbar, new int[] {R.attr.subtitleTextAppearance});
        appearanceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();

        if (appearanceId != 0) {
            toolbar.setSubtitleTextAppearance(context, appearanceId);
        }
    }

    /**
     * Turns player events into icon, seek and progress updates; getView gives the outer view.
     */
    class PlayerStateListener implements PlayerEventListener {

        MediaControllerView getView() {
            return MediaControllerView.this;
        }

        @Override
        public void onPlayerEvent(PlayerEvent event) {
            switch (event) {
                // This case breaks out of the switch so that it, together with Playing, falls
                // through to setting the pause icon; every other case returns before that.
                case AudioOutputAttached:
                    break;

                // The play icon is shown when playback stops.
                case Stopped:
                    setPlayPauseIcon(false);
                    return;

                // A pause ends any drag in progress before the play icon is shown.
                case Paused:
                    seekListener.resetSeek(seekBar);
                    setPlayPauseIcon(false);
                    return;

                // The ticks restart on the UI thread, then the break leads to the pause icon.
                case Playing:
                    runOnUi(MediaControllerView.this, () -> MediaControllerView.this.startProgressUpdates());
                    break;

                case VisualPlaying:
                    runOnUi(MediaControllerView.this, new PlayerEventUiTask(this));
                    return;

                case VisualStarted:
                    runOnUi(MediaControllerView.this, new PlayerEventUiRefresh(this));
                    return;

                // A change in seekability first ends any drag, then, like a length change, posts
                // an immediate tick and runs the hide callback on the UI thread.
                case SeekableChanged:
                    seekListener.resetSeek(seekBar);
                    // fall through
                case LengthChanged:
                    // Update views to current state
                    post(progressUpdater);
                    ((Activity) getContext()).runOnUiThread(() -> notifyHidden(MediaControllerView.this));
                    return;

                default:
                    return;
            }
            // Reached only from AudioOutputAttached and Playing.
            setPlayPauseIcon(true);
        }
    }
}
