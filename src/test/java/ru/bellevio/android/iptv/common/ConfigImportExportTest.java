package ru.bellevio.android.iptv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import free.shams.tv.R;
import lib.core.io.config.ConfigModel;
import ru.bellevio.android.iptv.common.dialog.MessageDialog;
import ru.bellevio.android.iptv.common.importer.ConfigImporter;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.FileChooserHandler;
import ru.bellevio.android.iptv.common.util.LegacyStorageHandler;

@RunWith(RobolectricTestRunner.class)
public class ConfigImportExportTest {

    private static final String URL = "https://playlists.example/tv.m3u8";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final ChannelsProvider provider = ChannelsProvider.getInstance();

    private long insert(Uri uri, Object... columns) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) {
            if (columns[i + 1] != null) {
                values.put((String) columns[i], String.valueOf(columns[i + 1]));
            }
        }
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    private long channel(long playlist, Object category, String name, int favorite, int order) {
        return insert(provider.getChannelsUri(), "playlist_id", playlist, "category_id", category,
                "number", order, "name", name, "url", "https://playlists.example/" + name,
                "favorite", favorite, "sort_order", order);
    }

    /** The channels as the channel screen reads them, in manual order. */
    private String channels() {
        StringBuilder text = new StringBuilder();
        try (Cursor c = resolver.query(provider.getChannelsUri(),
                new String[]{"name", "url", "category", "parental_control", "favorite"}, null, null, "sort_order")) {
            while (c.moveToNext()) {
                text.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getString(2))
                        .append('|').append(c.getInt(3)).append('|').append(c.getInt(4)).append('\n');
            }
        }
        return text.toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitForText(Activity activity, int textId) throws InterruptedException {
        String text = activity.getString(textId);
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        assertTrue(text, find(activity.getWindow().getDecorView(), text) != null);
    }

    /** Picks the file in the import screen and starts the import. */
    private ImportConfigurationActivity importFile(File file) {
        ImportConfigurationActivity activity = Robolectric.setupActivity(ImportConfigurationActivity.class);
        activity.findViewById(R.id.import_select_file_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        activity.findViewById(R.id.import_button).performClick();
        return activity;
    }

    @Test
    public void exportClearImportGivesBackChannelsFavoritesAndLocks() throws Exception {
        long playlist = insert(provider.getPlaylistsUri(), "slot", 2, "name", "tv", "url", URL);
        long news = insert(provider.getCategoriesUri(), "playlist_id", playlist, "title", "News",
                "parental_control", 1);
        long sport = insert(provider.getCategoriesUri(), "playlist_id", playlist, "title", "Sport");
        channel(playlist, news, "news24", 1, 2);
        channel(playlist, sport, "sportone", 0, 1);
        channel(playlist, sport, "footballtv", 1, 3);
        String before = channels();

        ExportConfigurationActivity export = Robolectric.setupActivity(ExportConfigurationActivity.class);
        export.findViewById(R.id.export_button).performClick();
        File file = new File(context.getFilesDir(), "iptv_config.xml");
        shadowOf(export).receiveResult(shadowOf(export).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForText(export, R.string.export_success_message);

        resolver.delete(provider.getPlaylistsUri(), null, null);
        assertEquals("", channels());

        waitForText(importFile(file), R.string.import_success_message);
        assertEquals(before, channels());
    }

    @Test
    public void nonXmlFileShowsTheParserMessageInDetails() throws Exception {
        File file = new File(context.getFilesDir(), "playlist.m3u8");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("#EXTM3U\n");
        }
        ImportConfigurationActivity activity = importFile(file);
        waitForText(activity, R.string.import_error_message);

        find(activity.getWindow().getDecorView(), activity.getString(R.string.import_details)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MessageDialog dialog = (MessageDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(MessageDialog.class.getName());
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.import_message_reexport_configuration) + "\n",
                message.getText().toString());
    }

    @Test
    public void legacyExportWritesIntoAFolderMadeInTheFolderBrowser() throws Exception {
        File root = new File(context.getFilesDir(), "storage");
        root.mkdirs();
        AppPreferences.get(context).setConfigFolder(root.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FileChooserHandler handler = FileChooserHandler.instance;
        FileChooserHandler.instance = new LegacyStorageHandler();
        ExportConfigurationActivity export = Robolectric.setupActivity(ExportConfigurationActivity.class);
        FileChooserHandler.instance = handler;

        export.findViewById(R.id.context_bar_image).performClick();
        Intent browse = shadowOf(export).getNextStartedActivityForResult().intent;
        SelectDirectoryActivity browser = Robolectric.buildActivity(SelectDirectoryActivity.class, browse).setup().get();
        browser.findViewById(R.id.new_folder_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) browser.getSupportFragmentManager()
                .findFragmentByTag("new_folder")).getDialog();
        ((EditText) dialog.findViewById(R.id.new_folder)).setText("exports");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        browser.findViewById(R.id.select_directory_button).performClick();
        shadowOf(export).receiveResult(browse, Activity.RESULT_OK, shadowOf(browser).getResultIntent());

        export.findViewById(R.id.export_button).performClick();
        waitForText(export, R.string.export_success_message);
        File[] files = new File(root, "exports").listFiles();
        assertTrue(files[0].getName().startsWith("iptv_config_"));
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("<iptv-config"));
    }

    private static Map<String, String> row(Object... columns) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        return row;
    }

    @Test
    public void importPlacesChannelsBeforeOrAfterTheCurrentOrder() {
        long playlist = insert(provider.getPlaylistsUri(), "slot", 2, "name", "tv", "url", URL);
        channel(playlist, null, "a", 0, 5);
        channel(playlist, null, "b", 0, 6);
        ConfigModel model = new ConfigModel();
        model.getPlaylists().add(row("_id", 9, "url", URL));
        model.getChannels().add(row("playlist_id", 9, "number", 1, "name", "c", "url", "u/c", "sort_order", 0));
        model.getChannels().add(row("playlist_id", 9, "number", 2, "name", "d", "url", "u/d", "sort_order", 1));
        new ConfigImporter(context, playlist).importConfig(model, 1);

        model.getChannels().clear();
        model.getChannels().add(row("playlist_id", 9, "number", 3, "name", "e", "url", "u/e", "sort_order", 0));
        new ConfigImporter(context, playlist).importConfig(model, 2);

        StringBuilder names = new StringBuilder();
        try (Cursor c = resolver.query(provider.getChannelsUri(), new String[]{"name"}, null, null, "sort_order")) {
            while (c.moveToNext()) {
                names.append(c.getString(0));
            }
        }
        assertEquals("cdabe", names.toString());
    }
}
