package ru.bellevio.android.iptv.common.util;

import java.util.Arrays;
import java.util.List;

/**
 * The keys of the app's settings, in one place, and which screens each one affects.
 */
public class PreferenceKeys {
    // Channel screens
    public static final String CATEGORIES_APPEARANCE = "categories_appearance";
    /**
     * AppPreferences reads choices by constant name under these keys, so renaming a key or a
     * constant loses the saved choice.
     */
    public static final String CHANNELS_LAYOUT = "channels_layout";
    public static final String TV_MODE = "tv_mode";
    public static final String MATCH_FAVORITES = "match_favorites";
    public static final String SORT_ORDER = "sort_order";
    public static final String FAVORITES_SORT_ORDER = "favorites_sort_order";
    public static final String DATE_ADDED_SORT = "date_added_sort";
    public static final String LAST_CHANNEL_GROUP = "last_channel_group";
    public static final String PREFERRED_CATEGORY = "preferred_category";
    public static final String DEFER_CATEGORY_SELECTION = "defer_category_selection";
    public static final String PIN_TOOLBAR = "pin_toolbar";
    public static final String FLAT_STYLE = "flat_style";
    // Loading and start
    public static final String UPDATE_INTERVAL = "update_interval";
    public static final String LOAD_ICONS = "load_icons";
    public static final String SHOW_NO_WIFI_DIALOG = "show_no_wifi_dialog";
    public static final String AUTOPLAY = "autoplay";
    public static final String LAST_PLAYLIST_ID = "last_playlist_id";
    public static final String LAST_CHANNEL_ID = "last_channel_id";
    public static final String LAST_CHANNEL_POSITION = "last_channel_position";
    public static final String PREVIOUS_PLAYLIST_ID = "previous_playlist_id";
    public static final String PREVIOUS_CHANNEL_ID = "previous_channel_id";
    // Player
    public static final String CLOCK = "clock";
    public static final String ORIENTATION = "orientation";
    public static final String BACKGROUND_PLAY_TYPE = "background_play_type";
    public static final String BRIGHTNESS = "brightness";
    /**
     * Stored in seconds.
     */
    public static final String CONTROLS_HIDE_TIMEOUT = "controls_hide_timeout";
    public static final String CHANNEL_KEYS = "channel_keys";
    public static final String AUTO_COLLAPSE_PANELS = "auto_collapse_panels";
    public static final String HIDE_LOCK_SCREEN = "hide_lock_screen";
    public static final String VOLUME_GESTURE = "volume_gesture";
    public static final String BRIGHTNESS_GESTURE = "brightness_gesture";
    public static final String CHROMECAST_ENABLED = "chromecast_enabled";
    public static final String CHROMECAST_CODEC = "chromecast_codec";
    // Parental and access control
    public static final String PARENTAL_CONTROL_ENABLED = "parental_control_enabled";
    /**
     * Removed on an access-control reset through RESET_KEYS.
     */
    public static final String PARENTAL_CONTROL_PIN_CODE = "parental_control_pin_code";
    public static final String ACCESS_CONTROL_PIN_CODE = "access_control_pin_code";
    // Configuration export
    public static final String CONFIG_FOLDER = "config_folder";
    public static final String EXPORT_DATE_ADDED = "export_date_added";

    /**
     * Removed when access control is reset: the parental control falls back to no PIN, off.
     */
    public static final String[] RESET_KEYS = {PARENTAL_CONTROL_PIN_CODE, PARENTAL_CONTROL_ENABLED};

    /**
     * PARENTAL_CONTROL_ENABLED is in all three lists: switching it reloads the channels, redraws
     * the category rows and refreshes the channel lists.
     */
    private static final List<String> CHANNELS_KEYS = Arrays.asList(
            PARENTAL_CONTROL_ENABLED, MATCH_FAVORITES);
    private static final List<String> CATEGORY_LIST_KEYS = Arrays.asList(
            PARENTAL_CONTROL_ENABLED, FLAT_STYLE);
    /**
     * Both sort keys are listed, since the favourites sort under their own key.
     */
    private static final List<String> CHANNEL_LIST_KEYS = Arrays.asList(
            PARENTAL_CONTROL_ENABLED, SORT_ORDER, FAVORITES_SORT_ORDER);

    /**
     * Keys that change the categories and their counts, so the channels are loaded again.
     */
    public static boolean affectsChannels(String key) {
        // A null key matches none of the lists.
        return CHANNELS_KEYS.contains(key);
    }

    /**
     * Keys that change how the category rows look.
     */
    public static boolean affectsCategoryList(String key) {
        return CATEGORY_LIST_KEYS.contains(key);
    }

    /**
     * Keys that change which channels a list shows or in what order.
     */
    public static boolean isChannelListKey(String key) {
        return CHANNEL_LIST_KEYS.contains(key);
    }
}
