package ru.bellevio.android.iptv.common.parent;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.preference.ParentControlPreferenceActivity;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest {
    private static final String URL = "http://streams.example/news";
    private final ChannelsProvider provider = ChannelsProvider.getInstance();

    /**
     * An activity that plays what it is given and has the parental-control checkbox, as the channel
     * screen does.
     */
    public static class Host extends AppCompatActivity implements PinCodeHost, ParentalControlOwner {
        final List<StreamItem> played = new ArrayList<>();
        Boolean checked = false;
        private final DialogsLifecycle dialogs = new DialogsLifecycle(getSupportFragmentManager());
        private ParentalControlGlobalToggleManager manager;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            manager = new ParentalControlGlobalToggleManager(this, this, null) {
                @Override
                protected Boolean getToggleState() {
                    return checked;
                }

                @Override
                protected void setToggleState(boolean state) {
                    checked = state;
                }

                @Override
                protected void setToggleListening(boolean listening) {
                }
            };
        }

        @Override
        public void playOrRequest(StreamItem streamItem) {
            played.add(streamItem);
        }

        @Override
        public DialogsLifecycle getDialogs() {
            return dialogs;
        }

        @Override
        public ParentalControlGlobalToggleManager getParentalControlManager() {
            return manager;
        }

        @Override
        public boolean isTvMode() {
            return false;
        }

        @Override
        public void onMetadataChanged(long streamId, String metadata) {
        }

        @Override
        public void onPositionSaved(long streamId, int position, String url, boolean seekable) {
        }
    }

    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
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
        android.content.Context context = RuntimeEnvironment.getApplication();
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

    @Test
    public void globalSwitchAsksForThePinAndShowsTheState() {
        Host host = Robolectric.setupActivity(Host.class);
        host.getParentalControlManager().requestToggle(true);
        shadowOf(getMainLooper()).idle();
        enter("1234");
        enter("1234");
        assertTrue(ParentControl.getLock(host).isEnabled());
        assertTrue(host.checked);

        host.getParentalControlManager().requestToggle(false);
        shadowOf(getMainLooper()).idle();
        enter("4321");
        assertTrue(ParentControl.getLock(host).isEnabled());
        enter("1234");
        assertFalse(ParentControl.getLock(host).isEnabled());
        assertFalse(host.checked);
    }

    @Test
    public void lockedChannelAsksForThePinWhileParentalControlIsOnUntilUnlocked() {
        Host host = Robolectric.setupActivity(Host.class);
        long playlistId = insert(provider.getPlaylistsUri(), "url", "http://lists.example/tv.m3u");
        long channelId = insert(provider.getChannelsUri(), "playlist_id", playlistId, "category_id",
                insertCategory(playlistId, "News"), "number", 1, "name", "News 24", "url", URL);
        new CategoryRepository(host).setLocked("News", true);
        StreamItem item = new StreamItem(Uri.parse(URL), new ChannelInfo(channelId, playlistId, URL, "News 24", 1,
                "News", false, null, URL, null, null, null, new PlayerSettings(PlayerSettings.CodecMode.AUTO,
                PlayerSettings.CodecMode.AUTO, PlayerSettings.AspectRatio.BEST_FIT, 100, -1, -1)));
        new ParentalControl.PinCode(host).setPinCode(host, "1234");
        PinCodeHost decorator = new ParentalControlChannelPlayDecorator(host);

        decorator.play(item);
        assertEquals(1, host.played.size());

        ParentControl.getLock(host).setEnabled(true);
        decorator.play(item);
        shadowOf(getMainLooper()).idle();
        assertEquals(host.getString(R.string.dialog_error_incorrect_pin), error(enter("1111")));
        assertEquals(1, host.played.size());
        enter("1234");
        assertEquals(2, host.played.size());
        assertEquals(channelId, host.played.get(1).getChannel().getId());

        decorator.play(item);
        assertEquals(3, host.played.size());
    }
}
