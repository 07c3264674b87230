/*
 * Tests for AppPreferences over the default SharedPreferences: the per-page sort order, conversion
 * of stored numbers and names with fallbacks for unknown values, and the direction each
 * ChannelKeyMode gives to channel-switching keys.
 */
package ru.bellevio.android.iptv.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.bellevio.android.iptv.common.util.AppPreferences.SortOrder;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the same default preferences that the tests write through PreferenceManager, so raw
     * values written there are what the getters convert.
     */
    private final AppPreferences prefs = AppPreferences.get(context);

    @Test
    public void manualOrderIsTheFavoritesOnly() {
        // The favorites page defaults to Manual order.
        assertEquals(SortOrder.Manual, prefs.getSortOrder(true));
        prefs.setSortOrder(SortOrder.Manual, false);
        // Manual is kept only for favorites; asked for the other pages, it ends up as Number.
        assertEquals(SortOrder.Number, prefs.getSortOrder(false));
    }

    @Test
    public void numbersStoredAsTextOrIntAreConvertedAndUnknownValuesFallBack() {
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(context);
        // "2" is numeric text, "x" is not a number, and "Unknown" names no layout; each exercises
        // a different conversion path.
        stored.edit().putString(PreferenceKeys.UPDATE_INTERVAL, "2").putString(PreferenceKeys.CONTROLS_HIDE_TIMEOUT, "x")
                .putString(PreferenceKeys.CHANNELS_LAYOUT, "Unknown").commit();
        // The interval is stored in hours: 2 * 3,600,000 ms = 7,200,000 ms.
        assertEquals(2 * 3600_000L, prefs.getUpdateInterval());
        // Unparsable text falls back to 5000 ms.
        assertEquals(5000L, prefs.getControlsHideTimeout());
        // An unknown layout name falls back to List.
        assertEquals(AppPreferences.LayoutType.List, prefs.getLayoutType());
        // The number picker stores ints.
        stored.edit().putInt(PreferenceKeys.CONTROLS_HIDE_TIMEOUT, 9).commit();
        // An int of 9 seconds is read as 9 * 1000 = 9000 ms, the same unit as the text form.
        assertEquals(9000L, prefs.getControlsHideTimeout());
    }

    @Test
    public void channelKeysSwitchDirection() {
        AppPreferences.ChannelKeyMode normal = AppPreferences.ChannelKeyMode.NORMAL;
        assertEquals(Boolean.TRUE, normal.getSwitchDirection(KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(Boolean.FALSE, normal.getSwitchDirection(KeyEvent.KEYCODE_PAGE_DOWN));
        // Under NORMAL, channel up and dpad up switch one way (TRUE) and page down the other
        // (FALSE).
        assertEquals(Boolean.TRUE, normal.getSwitchDirection(KeyEvent.KEYCODE_DPAD_UP));
        // INVERTED reverses dpad up.
        assertEquals(Boolean.FALSE, AppPreferences.ChannelKeyMode.INVERTED.getSwitchDirection(KeyEvent.KEYCODE_DPAD_UP));
        // Keys that do not switch channels give null instead of a direction.
        assertNull(normal.getSwitchDirection(KeyEvent.KEYCODE_DPAD_LEFT));
        // DISABLED gives null even for the dedicated channel key.
        assertNull(AppPreferences.ChannelKeyMode.DISABLED.getSwitchDirection(KeyEvent.KEYCODE_CHANNEL_UP));
    }
}
