package ru.bellevio.android.iptv.common.parent;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.EditText;


import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.SettingsTestApplication;
import ru.bellevio.android.iptv.common.preference.ParentControlPreferenceActivity;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = SettingsTestApplication.class)
public class ParentalControlTest {
    private final ChannelsProvider provider = ChannelsProvider.getInstance();

    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return ContentUris.parseId(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(uri, values));
    }

    private long insertCategory(long playlistId, String title) {
        return insert(provider.getCategoriesUri(), "playlist_id", playlistId, "title", title);
    }

    public static AlertDialog enter(String pinCode) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin_code)).setText(pinCode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    public static String error(AlertDialog dialog) {
        CharSequence error = ((TextInputLayout) dialog.findViewById(R.id.pin_code_layout)).getError();
        return error == null ? "" : error.toString();
    }

    @Test
    public void pinIsSetTwiceWithFourCharactersAndChanged() {
        ParentControlPreferenceActivity activity = Robolectric.setupActivity(ParentControlPreferenceActivity.class);
        Preference change = activity.getPreferenceScreen().findPreference("parental_control_change_pin");
        ParentalControl.PinCode pinCode = new ParentalControl.PinCode(activity);

        change.getOnPreferenceClickListener().onPreferenceClick(change);
        assertEquals(activity.getString(R.string.dialog_error_pin_code_min), error(enter("123")));
        enter("1234");
        AlertDialog dialog = enter("4321");
        assertEquals(activity.getString(R.string.dialog_error_pin_dont_match), error(dialog));
        assertFalse(pinCode.isSet());
        assertFalse(enter("1234").isShowing());
        assertTrue(pinCode.checkPinCode("1234"));
        assertEquals(activity.getString(R.string.preference_change_pin_code), change.getTitle());

        change.getOnPreferenceClickListener().onPreferenceClick(change);
        enter("5678");
        enter("5678");
        assertTrue(pinCode.checkPinCode("5678"));
        assertFalse(pinCode.checkPinCode("1234"));
    }

    @Test
    public void lockedCategoriesDialogWritesEachToggle() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        long playlistId = insert(provider.getPlaylistsUri(), "url", "http://lists.example/tv.m3u");
        long news = insertCategory(playlistId, "News");
        insertCategory(playlistId, "Sport");
        new ParentalControl.PinCode(context).setPinCode(context, "1234");
        ParentControlPreferenceActivity activity = Robolectric.setupActivity(ParentControlPreferenceActivity.class);
        Preference locked = activity.getPreferenceScreen().findPreference("parental_control_locked_categories");
        assertTrue(locked.isEnabled());

        locked.getOnPreferenceClickListener().onPreferenceClick(locked);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(provider.getCategoriesUri(), news),
                new String[]{"parental_control"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        cursor.close();
    }
}
