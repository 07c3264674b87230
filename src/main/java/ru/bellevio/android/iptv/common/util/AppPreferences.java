package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;

import static ru.bellevio.android.iptv.common.util.PreferenceKeys.*;

/**
 * Typed access to the app's settings; the keys are in PreferenceKeys. Choices are stored as the
 * names of their enum constants.
 */
public class AppPreferences {

    /**
     * How a channel list is laid out: ordinal 0 list, 1 grid, 2 tiles.
     */
    public enum LayoutType {
        List,
        Grid,
        Tile
    }

    /**
     * Manual is the order the user dragged, kept for the favourites alone.
     */
    public enum SortOrder {
        Manual,
        Number,
        Name,
        Url
    }

    /**
     * Rows for a remote control (Tv) or for touch (Normal).
     */
    public enum DisplayMode {
        Normal,
        Tv
    }

    /**
     * UI shows the clock with the player controls, ALWAYS while they are hidden, OFF never.
     */
    public enum ClockMode {
        UI,
        ALWAYS,
        OFF
    }

    /**
     * Ordinal 0 locks the player to landscape, 1 follows the sensor, 2 leaves it to the system.
     */
    public enum Orientation {
        LANDSCAPE,
        SENSOR,
        SYSTEM
    }

    /**
     * Which keys switch channels while the player controls are hidden: channel and page keys
     * always do; the D-pad does up for next (NORMAL) or up for previous (INVERTED).
     */
    public enum ChannelKeyMode {
        DISABLED,
        NORMAL,
        INVERTED;

        /**
         * TRUE for the next channel, FALSE for the previous one, null when the key switches none.
         */
        @Nullable
        public Boolean getSwitchDirection(int keyCode) {
            // DISABLED turns off every key here, the channel and page keys too.
            if (this == DISABLED) return null;
            switch (keyCode) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_PAGE_UP:
                    return Boolean.TRUE;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return Boolean.FALSE;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Only NORMAL and INVERTED get this far: DPAD_UP is next in NORMAL and
                    // previous in INVERTED, and DPAD_DOWN is the opposite.
                    return this == NORMAL;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return this != NORMAL;
                default:
                    return null;
            }
        }
    }

    private final SharedPreferences prefs;

    private AppPreferences(Context context) {
        // Every instance reads the same default preferences, so instances made by separate get
        // calls see the same values.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppPreferences get(Context context) {
        return new AppPreferences(context);
    }

    /**
     * Looks the stored name up among the constants of the default's enum. A missing key, or a name
     * no constant has (a renamed constant, say), gives the default. Matching is case-sensitive.
     */
    private <E extends Enum<E>> E getEnum(String key, E defaultValue) {
        String name = prefs.getString(key, null);
        if (name != null) {
            for (E value : defaultValue.getDeclaringClass().getEnumConstants()) {
                if (value.name().equals(name)) return value;
            }
        }
        return defaultValue;
    }

    private int getInt(String key, int defaultValue) {
        // List preferences store numbers as strings.
        try {
            // Tries the string form first: "12" gives 12. A value stored as an int makes getString
            // throw ClassCastException, and it is then read as an int. Text that is not a number
            // gives the default.
            return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue)));
        } catch (ClassCastException e) {
            return prefs.getInt(key, defaultValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // Channel screens

    /**
     * The page shown last; all channels when none was saved.
     */
    public ChannelGroup getLastChannelGroup() {
        ChannelGroup group = ChannelGroup.fromJson(prefs.getString(LAST_CHANNEL_GROUP, null));
        // A null group from fromJson falls back to all channels.
        return group != null ? group : ChannelGroup.all();
    }

    public void setLastChannelGroup(ChannelGroup group) {
        prefs.edit().putString(LAST_CHANNEL_GROUP, group.toJson()).apply();
    }

    /**
     * True when every category has a tab of its own ("tabs"), false for one Categories page.
     */
    public boolean isCategoriesAsTabs() {
        // Any stored value other than "tabs" means one Categories page; with nothing stored, tabs.
        return "tabs".equals(prefs.getString(CATEGORIES_APPEARANCE, "tabs"));
    }

    public LayoutType getLayoutType() {
        return getEnum(CHANNELS_LAYOUT, LayoutType.List);
    }

    public DisplayMode getDisplayMode() {
        return prefs.getBoolean(TV_MODE, false) ? DisplayMode.Tv : DisplayMode.Normal;
    }

    /**
     * The category to open first; null when none is set.
     */
    @Nullable
    public ChannelGroup getPreferredCategory() {
        return ChannelGroup.fromJson(prefs.getString(PREFERRED_CATEGORY, null));
    }

    public boolean isCategorySelectionDeferred() {
        return prefs.getBoolean(DEFER_CATEGORY_SELECTION, false);
    }

    /**
     * The favourites keep their own order, manual by default; the other lists go by number and
     * have no manual order.
     */
    public SortOrder getSortOrder(boolean favorites) {
        if (favorites) return getEnum(FAVORITES_SORT_ORDER, SortOrder.Manual);
        SortOrder order = getEnum(SORT_ORDER, SortOrder.Number);
        // A Manual stored for the other lists reads as Number, since only the favourites have a
        // manual order.
        return order == SortOrder.Manual ? SortOrder.Number : order;
    }

    public void setSortOrder(SortOrder order, boolean favorites) {
        // The favourites and the other lists keep their orders under separate keys.
        prefs.edit().putString(favorites ? FAVORITES_SORT_ORDER : SORT_ORDER, order.name()).apply();
    }

    /**
     * The manual order of the favourites is the order they were added in.
     */
    public boolean isDateAddedSort() {
        return prefs.getBoolean(DATE_ADDED_SORT, false);
    }

    public boolean isToolbarPinned() {
        return prefs.getBoolean(PIN_TOOLBAR, false);
    }

    public boolean isFlatStyle() {
        return prefs.getBoolean(FLAT_STYLE, false);
    }

    // Loading and start

    /**
     * How long a loaded playlist stays fresh, in milliseconds; stored in hours.
     */
    public long getUpdateInterval() {
        // 24 hours gives 86,400,000 ms. The long literal keeps the product out of int range: in
        // int, anything above 596 hours would overflow.
        return getInt(UPDATE_INTERVAL, 24) * 3600_000L;
    }

    public boolean isLoadIconsEnabled() {
        return prefs.getBoolean(LOAD_ICONS, true);
    }

    public boolean isWifiWarningEnabled() {
        return prefs.getBoolean(SHOW_NO_WIFI_DIALOG, true);
    }

    public void setShowNoWifiDialog(boolean show) {
        prefs.edit().putBoolean(SHOW_NO_WIFI_DIALOG, show).apply();
    }

    public boolean isAutoPlayEnabled() {
        return prefs.getBoolean(AUTOPLAY, false);
    }

    /**
     * Remembers the channel that starts playing: its playlist, id and position in all channels.
     */
    public void setLastChannel(ChannelInfo channel) {
        // The three values go in one edit, so they are applied together.
        prefs.edit().putLong(LAST_PLAYLIST_ID, channel.getPlaylistId())
                .putLong(LAST_CHANNEL_ID, channel.getId())
                .putInt(LAST_CHANNEL_POSITION, channel.getNumber())
                .apply();
    }

    public void setPreviousChannel(long playlistId, long channelId) {
        prefs.edit().putLong(PREVIOUS_PLAYLIST_ID, playlistId)
                .putLong(PREVIOUS_CHANNEL_ID, channelId)
                .apply();
    }

    public long getLastPlaylistId() {
        return prefs.getLong(LAST_PLAYLIST_ID, -1);
    }

    public int getLastChannelPosition() {
        // Position 1 when nothing was saved.
        return prefs.getInt(LAST_CHANNEL_POSITION, 1);
    }

    /**
     * The channel watched before the current one, which the last-channel key goes back to; -1
     * when there is none.
     */
    public int getLastChannel() {
        return (int) prefs.getLong(PREVIOUS_CHANNEL_ID, -1);
    }

    // Player

    public ClockMode getClockMode() {
        return getEnum(CLOCK, ClockMode.UI);
    }

    public void setClockMode(ClockMode mode) {
        prefs.edit().putString(CLOCK, mode.name()).apply();
    }

    public Orientation getOrientation() {
        return getEnum(ORIENTATION, Orientation.SENSOR);
    }

    /**
     * What the player does when the user leaves it: "none" pauses, "audio" plays on, "pip" goes
     * on in picture-in-picture.
     */
    public String getBackgroundPlayType() {
        return prefs.getString(BACKGROUND_PLAY_TYPE, "none");
    }

    /**
     * The brightness the user chose in the player, from 0 to 1; -1 when not set.
     */
    public float getBrightness() {
        return prefs.getFloat(BRIGHTNESS, -1f);
    }

    public void setBrightness(float brightness) {
        prefs.edit().putFloat(BRIGHTNESS, brightness).apply();
    }

    /**
     * In milliseconds; stored in seconds.
     */
    public long getControlsHideTimeout() {
        // 5 seconds gives 5000 ms; long arithmetic as in getUpdateInterval.
        return getInt(CONTROLS_HIDE_TIMEOUT, 5) * 1000L;
    }

    public ChannelKeyMode getChannelKeyMode() {
        return getEnum(CHANNEL_KEYS, ChannelKeyMode.NORMAL);
    }

    public boolean isAutoCollapsePanels() {
        return prefs.getBoolean(AUTO_COLLAPSE_PANELS, true);
    }

    public boolean isLockScreenHidden() {
        return prefs.getBoolean(HIDE_LOCK_SCREEN, false);
    }

    public boolean isVolumeGestureEnabled() {
        return prefs.getBoolean(VOLUME_GESTURE, true);
    }

    public boolean isBrightnessGestureEnabled() {
        return prefs.getBoolean(BRIGHTNESS_GESTURE, true);
    }

    public boolean isChromecastEnabled() {
        return prefs.getBoolean(CHROMECAST_ENABLED, true);
    }

    public boolean isChromecastCodecEnabled() {
        return prefs.getBoolean(CHROMECAST_CODEC, false);
    }

    // Access control

    /**
     * Access control is on while a password is stored.
     */
    public boolean isAccessControlEnabled() {
        String password = prefs.getString(ACCESS_CONTROL_PIN_CODE, null);
        // An empty password counts as none.
        return password != null && !password.isEmpty();
    }

    // Configuration export

    /**
     * The folder of the last exported or imported configuration; the storage root at first.
     */
    public String getConfigFolder() {
        String folder = prefs.getString(CONFIG_FOLDER, null);
        return folder != null ? folder : Environment.getExternalStorageDirectory().getPath();
    }

    public void setConfigFolder(String folder) {
        prefs.edit().putString(CONFIG_FOLDER, folder).apply();
    }

    /**
     * Whether exported channels carry the time they were added.
     */
    public boolean isExportFlagEnabled() {
        return prefs.getBoolean(EXPORT_DATE_ADDED, false);
    }
}
