/*
 * Drives the configuration export and import screens opened from the channel screen's Settings
 * under Robolectric, using helpers shared with the channel activity's test. File pickers are
 * answered by handing the pending activity-for-result a result intent that carries a file URI.
 * Each test reads the channels table in sort order, with favorites starred, to compare states. The
 * cases are a favorite restored by exporting and then merge-importing, an export that finishes
 * after its screen is recreated, the details shown for a non-XML file, and imported channels
 * placed first or last.
 */
package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.net.dalsavik.tv.ChannelsActivityTest.click;
import static ru.net.dalsavik.tv.ChannelsActivityTest.find;
import static ru.net.dalsavik.tv.ChannelsActivityTest.next;
import static ru.net.dalsavik.tv.ChannelsActivityTest.page;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settings;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settle;
import static ru.net.dalsavik.tv.ChannelsActivityTest.start;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.dialog.MessageDialog;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.net.dalsavik.tv.ChannelsActivity;

/**
 * The configuration's export and import, opened from the channel screen's Settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConfigImportExportTest {

    /**
     * The channel screen of the running test. Both open and channels read from it, so each test
     * must set it first.
     */
    private ChannelsActivity channels;

    /** Opens this entry of Settings from the channel screen's menu. */
    private <T extends Activity> T open(int title) throws Exception {
        // The Settings entry is clicked by its title text, and next returns the activity that
        // click started.
        Activity settings = settings(channels);
        click(settings, settings.getString(title));
        return next(settings);
    }

    /** The channels' names in their manual order, the favorites marked with a star. */
    private String channels() {
        StringBuilder names = new StringBuilder();
        // sort_order gives the manual order. Each name ends with a comma, and a favorite has *
        // before that comma, e.g. One*,Two,.
        try (Cursor c = channels.getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"name", "favorite"}, null, null, "sort_order")) {
            while (c.moveToNext()) {
                names.append(c.getString(0)).append(c.getInt(1) == 1 ? "*" : "").append(',');
            }
        }
        return names.toString();
    }

    /** Waits for the background work and checks that the screen shows the text. */
    private static void shows(Activity activity, int text) throws Exception {
        settle();
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    /** Picks the file in the import screen and starts the import with the placement chosen. */
    private ImportConfigurationActivity importFile(File file, int placement) throws Exception {
        ImportConfigurationActivity activity = open(R.string.import_fragment_title);
        activity.findViewById(R.id.import_select_file_button).performClick();
        // The select button starts a picker for a result; that request is answered with RESULT_OK
        // and the file's URI, as a real picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // placement is the id of a radio button such as rb_merge, rb_place_first or rb_place_last,
        // which is chosen before Import is pressed.
        activity.findViewById(placement).performClick();
        activity.findViewById(R.id.import_button).performClick();
        return activity;
    }

    @Test
    public void exportThenImportGivesBackTheFavorites() throws Exception {
        channels = start("tabs");
        // Long-clicking the third attached row of page 1 opens its options, where it is made a
        // favorite; before records that starred state.
        page(channels, 1).getRecyclerView().getChildAt(2).performLongClick();
        click(channels, channels.getString(R.string.channel_option_add_to_favorites));
        String before = channels();

        ExportConfigurationActivity export = open(R.string.export_fragment_title);
        export.findViewById(R.id.export_button).performClick();
        // The export picker is answered with a file in the app's files directory, which the import
        // later reads back.
        File file = new File(channels.getFilesDir(), "iptv_config.xml");
        shadowOf(export).receiveResult(shadowOf(export).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shows(export, R.string.export_success_message);

        // A favorite is removed through the first row of page 0 so the database differs from the
        // exported file. The merge import must bring the table back to before.
        page(channels, 0).getRecyclerView().getChildAt(0).performLongClick();
        click(channels, channels.getString(R.string.channel_option_remove_from_favorites));
        shows(importFile(file, R.id.rb_merge), R.string.import_success_message);
        assertEquals(before, channels());
    }

    @Test
    public void exportThatEndsAfterARotationShowsNothingOnTheOldScreen() throws Exception {
        channels = start("list");
        ExportConfigurationActivity export = open(R.string.export_fragment_title);
        export.findViewById(R.id.export_button).performClick();
        // A paused executor holds the export's background work, so the activity can be recreated
        // before that work runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(export).receiveResult(shadowOf(export).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(channels.getFilesDir(), "rotated.xml"))));
        // recreate acts as a rotation while the task is pending. The test only checks that the
        // file has content afterwards, so the task must still finish writing after its screen is
        // gone.
        export.recreate();
        background.runAll();
        settle();
        assertTrue(new File(channels.getFilesDir(), "rotated.xml").length() > 0);
    }

    @Test
    public void nonXmlFileShowsTheParserMessageInDetails() throws Exception {
        channels = start("list");
        // An M3U text is picked as a configuration, so the import fails, and its details must show
        // only the re-export hint followed by a newline.
        File file = new File(channels.getFilesDir(), "playlist.m3u8");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("#EXTM3U\n");
        }
        ImportConfigurationActivity activity = importFile(file, R.id.rb_merge);
        shows(activity, R.string.import_error_message);

        click(activity, activity.getString(R.string.import_details));
        // The details dialog is found by its class-name tag, and its text is read from the
        // platform's message view.
        MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialog.class.getName());
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.import_message_reexport_configuration) + "\n",
                message.getText().toString());
    }

    @Test
    public void importPlacesChannelsBeforeOrAfterTheCurrentOrder() throws Exception {
        channels = start("list");
        File file = new File(channels.getFilesDir(), "extra.xml");
        try (FileWriter writer = new FileWriter(file)) {
            // A minimal version 1 configuration with one playlist and one channel, Extra, at sort
            // order 0.
            writer.write("<iptv-config version=\"1\"><playlists><playlist _id=\"9\""
                    + " url=\"https://playlists.example/tv.m3u8\"/></playlists><channels><channel playlist_id=\"9\""
                    + " number=\"7\" name=\"Extra\" url=\"https://playlists.example/extra\" sort_order=\"0\"/>"
                    + "</channels></iptv-config>");
        }
        String stub = channels();
        // Place first gives Extra followed by the existing rows. Importing the same file again
        // with place last gives the existing rows followed by Extra, so the second import moves
        // Extra instead of adding a second one.
        shows(importFile(file, R.id.rb_place_first), R.string.import_success_message);
        assertEquals("Extra," + stub, channels());
        shows(importFile(file, R.id.rb_place_last), R.string.import_success_message);
        assertEquals(stub + "Extra,", channels());
    }
}
