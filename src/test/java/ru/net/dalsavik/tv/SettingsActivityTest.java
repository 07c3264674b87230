/*
 * Robolectric tests for the settings screen, which is reached from a channel screen through the
 * `ChannelsActivityTest` helpers. They check that the expected entries exist, save a number-picker
 * value, open the player sub-screen and clear the access-control password together with the
 * parental PIN. Each tap goes through `click`, which drains the main looper so that dialogs and
 * new activities exist before the test looks for them.
 */
package ru.net.dalsavik.tv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.parent.ParentalControl;
import ru.bellevio.android.iptv.common.preference.AccessControlHelper;
import ru.bellevio.android.iptv.common.widget.NumberPicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevio.android.iptv.common.parent.ParentalControlTest.enter;
import static ru.net.dalsavik.tv.ChannelsActivityTest.next;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settings;
import static ru.net.dalsavik.tv.ChannelsActivityTest.start;

/**
 * The settings screens, opened from the channel screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityTest {

    /** Taps the entry of this key, wherever the list has scrolled. */
    private static void click(PreferenceActivity activity, String key) {
        // The preference's order is used as the list row position, so the key must name an entry
        // whose order matches its row.
        Preference preference = activity.getPreferenceScreen().findPreference(key);
        activity.getListView().performItemClick(null, preference.getOrder(), 0);
        // Runs the work the click posted, such as showing a dialog or starting an activity, before
        // the caller inspects the result.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void settingsListTheEntriesAndANumberPickerSavesItsValue() throws Exception {
        // The settings screen is opened from a channel screen that was started with "list".
        SettingsActivity activity = settings(start("list"));
        for (String key : new String[]{"categories_appearance", "channels_layout", "language", "active_theme",
                "show_no_wifi_dialog", "autoplay", "player_settings", "parental_control", "access_control"}) {
            // The key is the failure message, so a missing entry is named in the report.
            assertNotNull(key, activity.getPreferenceScreen().findPreference(key));
        }
        click(activity, "update_interval");
        // The number-picker entry shows a framework `AlertDialog`, while the reset entry below
        // uses the androidx one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button's click handler run before the stored value is read.
        shadowOf(getMainLooper()).idle();
        // The default of 0 makes a missing key fail the check, just as a wrong saved value would.
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(activity).getInt("update_interval", 0));
    }

    @Test
    public void playerSettingsLackTheUserAgent() throws Exception {
        SettingsActivity settings = settings(start("list"));
        click(settings, "player_settings");
        // The player entry's screen is taken as a `DalsavikVideoPlayerPreferenceActivity`.
        DalsavikVideoPlayerPreferenceActivity activity = next(settings);
        assertNotNull(activity.getPreferenceScreen().findPreference("background_play_type"));
        // The key comes from resources, so the check follows whatever `R.string.key_user_agent`
        // holds.
        assertNull(activity.getPreferenceScreen().findPreference(activity.getString(R.string.key_user_agent)));
    }

    @Test
    public void accessControlPasswordIsSetAndResetWithTheParentalPin() throws Exception {
        ChannelsActivity channels = start("list");
        // A parental PIN of 1234 is set first, so the reset below has a PIN to clear.
        shadowOf(channels).clickMenuItem(R.id.menu_parent_control);
        enter("1234");
        enter("1234");
        SettingsActivity settings = settings(channels);
        click(settings, "access_control");
        PreferenceActivity activity = next(settings);
        click(activity, "access_control_change_pin");
        enter("secret");
        enter("secret");
        AccessControlHelper helper = AccessControlHelper.getInstance(activity);
        // The new password must be the one stored, before the reset clears it.
        assertTrue(helper.checkPinCode("secret"));

        click(activity, "access_control_reset_parental_control_pin_code");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(helper.hasPassword());
        // A single confirmed reset clears both the access-control password and the parental PIN.
        assertFalse(new ParentalControl.PinCode(activity).isSet());
    }
}
