/*
 * Drives parental control through the channel screen on a phone-sized configuration: setting and
 * changing the PIN in the parental-control settings, locking a category, and locking one channel
 * and then switching control on from the menu. The public enter and error helpers always act on
 * the PIN dialog shown last. Each call therefore answers whatever dialog the previous click or
 * menu action opened, and other tests import these helpers for the same purpose. Each test starts
 * the app afresh, so any test that needs a PIN first sets one with two entries.
 */
package ru.bellevio.android.iptv.common.parent;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.player.VideoActivity;
import ru.bellevio.android.iptv.common.preference.ParentControlPreferenceActivity;
import ru.net.dalsavik.tv.ChannelsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.net.dalsavik.tv.ChannelsActivityTest.click;
import static ru.net.dalsavik.tv.ChannelsActivityTest.next;
import static ru.net.dalsavik.tv.ChannelsActivityTest.page;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settings;
import static ru.net.dalsavik.tv.ChannelsActivityTest.start;

/**
 * Parental control from the channel screen: its menu switch, a locked channel, and its settings
 * reached through the app's Settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ParentalControlTest {

    /** Types the PIN into the shown PIN dialog and taps OK. */
    public static Dialog enter(String pinCode) {
        // Idling first lets the dialog opened by the previous click or menu action actually show,
        // so getLatestDialog returns it and not an older one.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_code)).setText(pinCode);
        // button1 is the dialog's positive button. The idle after the click runs the dialog's
        // handling, so the returned dialog is already closed when the PIN was accepted, and still
        // open with an error when it was refused.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    /**
     * Returns the PIN field's error text, or an empty string when no error is set, so a test can
     * compare it directly with a string resource.
     */
    public static String error(Dialog dialog) {
        CharSequence error = ((TextInputLayout) dialog.findViewById(R.id.pin_code_layout)).getError();
        return error == null ? "" : error.toString();
    }

    /** Opens Settings from the channel screen's menu and taps its parental-control entry. */
    private static Activity parentalControl(ChannelsActivity channels) throws Exception {
        Activity settings = settings(channels);
        click(settings, settings.getString(R.string.parental_control_title));
        return settings;
    }

    /**
     * Covers the rules the PIN dialogs enforce. "123" is refused as too short. After a first entry
     * of "1234", the confirmation "4321" is refused as a mismatch and leaves the dialog open, and
     * a matching "1234" then closes it.
     */
    @Test
    public void pinIsSetTwiceWithFourDigitsChangedAndThenGuardsTheSettingsEntry() throws Exception {
        ChannelsActivity channels = start("list");
        Activity settings = parentalControl(channels);
        ParentControlPreferenceActivity activity = next(settings);
        click(activity, activity.getString(R.string.set_pin_code_title));
        assertEquals(activity.getString(R.string.dialog_error_pin_code_min), error(enter("123")));
        enter("1234");
        assertEquals(activity.getString(R.string.dialog_error_pin_dont_match), error(enter("4321")));
        assertFalse(enter("1234").isShowing());

        // Changing the PIN here takes only the new value, 5678, entered twice.
        click(activity, activity.getString(R.string.preference_change_pin_code));
        enter("5678");
        enter("5678");
        // Once a PIN exists, the settings entry no longer starts the parental-control screen at
        // once. It waits for the PIN, and only the changed PIN, 5678, opens the screen.
        settings = parentalControl(channels);
        assertNull(shadowOf(settings).getNextStartedActivity());
        enter("5678");
        assertEquals(ParentControlPreferenceActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Row 2 of the all-channels page belongs to Sports and row 0 does not, so locking that
     * category puts the lock icon on row 2 only.
     */
    @Test
    public void aLockedCategoryShowsTheLockOnItsChannels() throws Exception {
        ChannelsActivity channels = start("tabs");
        Activity activity = next(parentalControl(channels));
        click(activity, activity.getString(R.string.set_pin_code_title));
        enter("1234");
        enter("1234");
        // Tapping "Sports" in the locked-categories list locks it, and the already-open channel
        // screen shows the change without being rebuilt.
        click(activity, activity.getString(R.string.preference_parental_control_locked_categories));
        click(activity, "Sports");

        RecyclerView all = page(channels, 1).getRecyclerView();
        assertTrue(all.getChildAt(2).findViewById(R.id.lock_icon).isShown());
        assertFalse(all.getChildAt(0).findViewById(R.id.lock_icon).isShown());
    }

    /**
     * The first use of the menu switch takes two entries of 1234, the setting of the PIN and its
     * confirmation, before the switch shows as checked.
     */
    @Test
    public void menuSwitchTurnsParentalControlOnSoALockedChannelAsksForThePinOnce() throws Exception {
        ChannelsActivity channels = start("tabs");
        RecyclerView all = page(channels, 1).getRecyclerView();
        all.getChildAt(0).performLongClick();
        click(channels, channels.getString(R.string.channel_option_add_to_parentalcontrol));
        // The long press also began a selection of the row: a tap on it ends that.
        all.getChildAt(0).performClick();
        // The item is looked up once and read again after each click, since a click toggles its
        // checked state in place.
        MenuItem toggle = shadowOf(channels).getOptionsMenu().findItem(R.id.menu_parent_control);
        shadowOf(channels).clickMenuItem(R.id.menu_parent_control);
        enter("1234");
        enter("1234");
        assertTrue(toggle.isChecked());

        all.getChildAt(0).performClick();
        // A wrong PIN shows the incorrect-PIN error and keeps the player from starting. The right
        // PIN then starts VideoActivity.
        assertEquals(channels.getString(R.string.dialog_error_incorrect_pin), error(enter("1111")));
        assertNull(shadowOf(channels).getNextStartedActivity());
        enter("1234");
        assertEquals(VideoActivity.class.getName(),
                shadowOf(channels).getNextStartedActivity().getComponent().getClassName());
        // A second tap on the locked row starts the player with no dialog, so the PIN is asked for
        // only once.
        all.getChildAt(0).performClick();
        assertEquals(VideoActivity.class.getName(),
                shadowOf(channels).getNextStartedActivity().getComponent().getClassName());

        // Turning the switch off takes a single PIN entry, not the two entries needed to set it.
        shadowOf(channels).clickMenuItem(R.id.menu_parent_control);
        enter("1234");
        assertFalse(toggle.isChecked());
    }
}
