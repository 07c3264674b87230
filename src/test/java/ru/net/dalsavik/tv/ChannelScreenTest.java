/*
 * Tests of the channel screen built directly through a kept ActivityController: a custom channel
 * icon set from the channel menu and cleared in Settings, the light theme chosen in Settings, and
 * the words on the more button and selection-mode items. start builds the activity, waits for the
 * loads, lays out the shown page and returns one row; icon reads that channel's icon column from
 * ChannelsProvider.
 */
package ru.net.dalsavik.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.ChannelsRecyclerFragment;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * The channel screen's icon, theme and button words, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChannelScreenTest {

    /**
     * Set by start; later calls reach the activity through it.
     */
    private ActivityController<ChannelsActivity> controller;

    /** The row of the third channel (Sport One) on the shown page, once the playlist is loaded. */
    private View start() throws Exception {
        // As new as the stub's update, so no update is downloaded.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        // setup takes the activity through create, start and resume, and settle then lets the
        // playlist load.
        controller = Robolectric.buildActivity(ChannelsActivity.class).setup();
        ChannelsActivityTest.settle();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // ViewPager keeps neighbouring pages resumed too; the shown one is told apart by its
            // user-visible hint.
            if (f instanceof ChannelsRecyclerFragment && f.isResumed() && f.getUserVisibleHint()) {
                RecyclerView list = ((ChannelsRecyclerFragment) f).getRecyclerView();
                // 720 by 1280 pixels is the configured 360 by 640 dp screen at xhdpi's factor of
                // two.
                list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 720, 1280);
                // Child 2 is the third row, Sport One in the playlist's order.
                return list.getChildAt(2);
            }
        }
        throw new AssertionError("No channel page");
    }

    private String icon() {
        // Selects Sport One by name and reads only its icon column.
        try (Cursor c = controller.get().getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"icon"}, "name=?", new String[]{"Sport One"}, null)) {
            // Only the first matching row is read.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void changeIconFromTheChannelMenuStoresThePickedImageUntilCleared() throws Exception {
        start().performLongClick();
        // The channel menu offers Change icon, which opens the system's image picker.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Scans the channel menu for the item titled "Change icon" and clicks every position that
        // matches.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().equals("Change icon")) {
                menu.performItemClick(null, i, i);
            }
        }
        ChannelsActivity activity = controller.get();
        // The picker was started for a result, and the test answers it in place of the system.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        File image = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // Three bytes, so the copy's length proves the whole file was copied.
            out.write(new byte[]{1, 2, 3});
        }
        // Answers the picker with a file URI to the written image.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ChannelsActivityTest.settle();
        // The row's icon is a copy in the app's files.
        File copy = new File(Uri.parse(icon()).getPath());
        // The stored icon is a copy under files/icons, not the picked file itself.
        assertEquals(new File(activity.getFilesDir(), "icons"), copy.getParentFile());
        assertEquals(3, copy.length());

        PreferenceActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // The preference's order is used as its list position, and clicking it opens a
        // confirmation dialog.
        settings.getListView().performItemClick(null,
                settings.getPreferenceScreen().findPreference("clear_custom_icons").getOrder(), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChannelsActivityTest.settle();
        assertNull(icon());
        // Clearing empties the icon column and deletes the copied file.
        assertFalse(copy.exists());
    }

    @Test
    public void lightThemeChosenInSettingsRecreatesTheChannelScreenLight() throws Exception {
        start();
        TypedValue light = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // isLightTheme resolves to 0 at start, so the screen begins dark.
        assertEquals(0, light.data);
        PreferenceActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((ListPreference) settings.getPreferenceScreen().findPreference("active_theme")).setValue("light");
        // settle lets the channel screen recreate itself after the theme preference changes.
        ChannelsActivityTest.settle();
        controller.get().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // A boolean attribute is true when its data is nonzero.
        assertTrue(light.data != 0);
    }

    @Test
    public void moreButtonAndSelectionModeItemsShowTheirWords() throws Exception {
        View row = start();
        TextView more = row.findViewById(R.id.more_button);
        assertTrue(more.isShown());
        assertEquals("Schedule", more.getText().toString());
        // A long click enters selection mode, whose "Add to favorites" item must be shown with its
        // words.
        row.performLongClick();
        ArrayList<View> found = new ArrayList<>();
        controller.get().getWindow().getDecorView().findViewsWithText(found, "Add to favorites",
                View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).isShown());
    }
}
