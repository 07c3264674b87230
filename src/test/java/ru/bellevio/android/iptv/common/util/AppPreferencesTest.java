package ru.bellevio.android.iptv.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.util.AppPreferences.SortOrder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.get(context);

    private void put(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    @Test
    public void favoritesKeepTheirOwnSortOrder() {
        assertEquals(SortOrder.Manual, prefs.getSortOrder(true));
        assertEquals(SortOrder.Number, prefs.getSortOrder(false));
        prefs.setSortOrder(SortOrder.Name, false);
        prefs.setSortOrder(SortOrder.Url, true);
        assertEquals(SortOrder.Name, AppPreferences.get(context).getSortOrder(false));
        assertEquals(SortOrder.Url, AppPreferences.get(context).getSortOrder(true));
        prefs.setSortOrder(SortOrder.Manual, false);
        assertEquals(SortOrder.Number, prefs.getSortOrder(false));
    }

    @Test
    public void lastChannelGroupIsRemembered() {
        assertEquals(ChannelGroup.all(), prefs.getLastChannelGroup());
        prefs.setLastChannelGroup(ChannelGroup.category("News"));
        assertEquals(ChannelGroup.category("News"), AppPreferences.get(context).getLastChannelGroup());
    }

    @Test
    public void layoutAndCategoriesAppearanceFollowStoredValues() {
        assertEquals(AppPreferences.LayoutType.List, prefs.getLayoutType());
        assertTrue(prefs.isCategoriesAsTabs());
        put(PreferenceKeys.CHANNELS_LAYOUT, "Tile");
        put(PreferenceKeys.CATEGORIES_APPEARANCE, "list");
        assertEquals(AppPreferences.LayoutType.Tile, prefs.getLayoutType());
        assertFalse(prefs.isCategoriesAsTabs());
        put(PreferenceKeys.CHANNELS_LAYOUT, "Unknown");
        assertEquals(AppPreferences.LayoutType.List, prefs.getLayoutType());
    }

    @Test
    public void numbersStoredAsTextOrIntAreConverted() {
        assertEquals(24 * 3600_000L, prefs.getUpdateInterval());
        put(PreferenceKeys.UPDATE_INTERVAL, "2");
        put(PreferenceKeys.CONTROLS_HIDE_TIMEOUT, "x");
        assertEquals(2 * 3600_000L, prefs.getUpdateInterval());
        assertEquals(5000L, prefs.getControlsHideTimeout());
        // The number picker stores ints.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PreferenceKeys.CONTROLS_HIDE_TIMEOUT, 9).commit();
        assertEquals(9000L, prefs.getControlsHideTimeout());
    }

    @Test
    public void noWifiWarningIsOneSetting() {
        assertTrue(prefs.isWifiWarningEnabled());
        prefs.setShowNoWifiDialog(false);
        assertFalse(prefs.isWifiWarningEnabled());
    }

    @Test
    public void channelKeysSwitchDirection() {
        AppPreferences.ChannelKeyMode normal = AppPreferences.ChannelKeyMode.NORMAL;
        assertEquals(Boolean.TRUE, normal.getSwitchDirection(KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(Boolean.FALSE, normal.getSwitchDirection(KeyEvent.KEYCODE_PAGE_DOWN));
        assertEquals(Boolean.TRUE, normal.getSwitchDirection(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(Boolean.FALSE, AppPreferences.ChannelKeyMode.INVERTED.getSwitchDirection(KeyEvent.KEYCODE_DPAD_UP));
        assertNull(normal.getSwitchDirection(KeyEvent.KEYCODE_DPAD_LEFT));
        assertNull(AppPreferences.ChannelKeyMode.DISABLED.getSwitchDirection(KeyEvent.KEYCODE_CHANNEL_UP));
    }

    @Test
    public void keyPredicates() {
        assertTrue(PreferenceKeys.isChannelListKey(PreferenceKeys.FAVORITES_SORT_ORDER));
        assertTrue(PreferenceKeys.affectsChannels(PreferenceKeys.MATCH_FAVORITES));
        assertTrue(PreferenceKeys.affectsCategoryList(PreferenceKeys.PARENTAL_CONTROL_ENABLED));
        assertFalse(PreferenceKeys.isChannelListKey(PreferenceKeys.CLOCK));
        assertFalse(PreferenceKeys.affectsChannels(null));
    }
}
