package ru.net.dalsavik.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.parent.ParentalControl;
import ru.bellevio.android.iptv.common.preference.AccessControlHelper;
import ru.bellevio.android.iptv.common.preference.ParentControlPreferenceActivity;
import ru.bellevio.android.iptv.common.widget.NumberPicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevio.android.iptv.common.parent.ParentalControlTest.enter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static void click(PreferenceActivity activity, String key) {
        Preference preference = activity.getPreferenceScreen().findPreference(key);
        activity.getListView().performItemClick(null, preference.getOrder(), 0);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void settingsListTheEntriesAndANumberPickerSavesItsValue() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        for (String key : new String[]{"categories_appearance", "channels_layout", "language", "active_theme",
                "show_no_wifi_dialog", "autoplay", "player_settings", "parental_control", "access_control"}) {
            assertNotNull(key, activity.getPreferenceScreen().findPreference(key));
        }
        click(activity, "update_interval");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(6);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(6, PreferenceManager.getDefaultSharedPreferences(activity).getInt("update_interval", 0));
    }

    @Test
    public void playerSettingsLackTheUserAgent() {
        DalsavikVideoPlayerPreferenceActivity activity =
                Robolectric.setupActivity(DalsavikVideoPlayerPreferenceActivity.class);
        assertNotNull(activity.getPreferenceScreen().findPreference("background_play_type"));
        assertNull(activity.getPreferenceScreen().findPreference(activity.getString(R.string.key_user_agent)));
    }

    @Test
    public void lockedEntryOpensOnlyWithTheRightPin() {
        Context context = RuntimeEnvironment.getApplication();
        new ParentalControl.PinCode(context).setPinCode(context, "1234");
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        click(activity, "parental_control");
        enter("9999");
        assertNull(shadowOf(activity).getNextStartedActivity());
        enter("1234");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParentControlPreferenceActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void accessControlPasswordIsSetAndReset() {
        ru.bellevio.android.iptv.common.preference.AccessControlPreferenceActivity activity = Robolectric.setupActivity(
                ru.bellevio.android.iptv.common.preference.AccessControlPreferenceActivity.class);
        new ParentalControl.PinCode(activity).setPinCode(activity, "1234");
        click(activity, "access_control_change_pin");
        enter("secret");
        enter("secret");
        AccessControlHelper helper = AccessControlHelper.getInstance(activity);
        assertEquals(true, helper.checkPinCode("secret"));

        click(activity, "access_control_reset_parental_control_pin_code");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(false, helper.hasPassword());
        assertEquals(false, new ParentalControl.PinCode(activity).isSet());
    }
}
