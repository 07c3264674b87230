/*
 * Exports playlists, categories, channels and favorites to an XML file in a folder the user picks.
 * onViewCreated fixes a timestamped file name, shows it in bold in the description, loads the last
 * folder from preferences and asks for storage permission. Tapping the folder image opens
 * SelectDirectoryActivity, and its result updates the folder and the saved preference. The export
 * button runs ConfigExportCompatTask on the thread pool with folder plus file name, and its
 * onPostExecute reports the outcome in a snackbar through showExportResult; activity results that
 * are not a successful folder pick go to the permission helper.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import free.shams.tv.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import ru.bellevio.android.iptv.common.config.ConfigExporter;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class ConfigExportCompatFragment extends Fragment {

    /**
     * Folder the file is written to; loaded from preferences in onViewCreated and replaced when
     * the user picks a different folder.
     */
    private String folderPath;
    /**
     * Set once per view creation, so every export from the same view reuses this name.
     */
    private String fileName;
    private View rootView;
    private TextView folderText;

    /**
     * The pattern gives year, month, day, an underscore, then hours, minutes and seconds, all
     * fixed-width digits, so names sort by creation time.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private ExportPermissionHelper permissionHelper;

    /**
     * Requests storage access on behalf of this fragment and explains the need in an indefinite
     * snackbar; createSnackbar reads rootView, so requests must come after onViewCreated stores
     * it.
     */
    private class ExportPermissionHelper
            extends ru.bellevio.android.iptv.common.util.StoragePermissionHelper {
        public ExportPermissionHelper() {
            super(ConfigExportCompatFragment.this, PermissionCallback.Files);
        }

        @Override
        protected Snackbar createSnackbar() {
            return Snackbar.make(rootView,
                    R.string.storage_permission_required_to_access_files,
                    Snackbar.LENGTH_INDEFINITE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one the folder image's listener starts SelectDirectoryActivity
        // with; the chosen path goes to the field, the label and preferences only when it differs
        // from the current folder.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String path = data.getData().getPath();

            if (!this.folderPath.equals(path)) {
                folderPath = path;
                folderText.setText(path);
                AppPreferences.get(getContext()).setConfigFolder(path);
            }
        } else {
            // Every other result, including a cancelled folder pick under code 2, is handed to the
            // permission helper.
            permissionHelper.onActivityResult(requestCode);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new ExportPermissionHelper();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_export_config_compat, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper sees the grant results before the default handling runs.
        permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        rootView = view;

        TextView description = view.findViewById(R.id.export_description);
        // Built here rather than at export time, so the name shown to the user is the one that
        // gets written.
        fileName = String.format("iptv_config_%s.xml", formatter.format(new Date()));
        String message = context.getString(R.string.export_fragment_description);
        String formattedMessage = String.format(message, fileName);

        SpannableStringBuilder builder = new SpannableStringBuilder(formattedMessage);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);

        // Locates the file name inside the localized message so that only that range is made bold.
        int start = formattedMessage.indexOf(fileName);
        int end = start + fileName.length();

        builder.setSpan(bss, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        description.setText(builder);

        AppPreferences preferences = AppPreferences.get(context);
        // The last folder chosen here, or derived from a file picked on the import screen, which
        // also calls setConfigFolder.
        folderPath = preferences.getConfigFolder();
        folderText = view.findViewById(R.id.export_folder_text);
        folderText.setText(folderPath);

        ImageView contextBarImage = view.findViewById(R.id.context_bar_image);
        contextBarImage.setImageDrawable(
                TintUtils.tintDrawable(contextBarImage.getDrawable(), context));

        View.OnClickListener storageListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the picker at the current folder when it is both readable and writable,
                // otherwise at the external storage root.
                String currPath = folderPath;
                File currFile = new File(currPath);
                if (!currFile.canWrite() || !currFile.canRead()) {
                    currPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                Intent intent = new Intent(getContext(), SelectDirectoryActivity.class);
                intent.putExtra("PATH_CHANGE", currPath);
                startActivityForResult(intent, 2);
            }
        };

        contextBarImage.setOnClickListener(storageListener);

        View.OnClickListener exportButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joined with a slash, so folder "/sdcard/cfg" gives
                // "/sdcard/cfg/iptv_config_<stamp>.xml".
                String filePath = folderPath + '/' + fileName;
                new ConfigExportCompatTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, filePath);
            }
        };

        Button exportButton = view.findViewById(R.id.export_button);
        exportButton.setOnClickListener(exportButtonListener);

        // Runs last, after rootView is set, because the helper's snackbar is anchored to that
        // view.
        permissionHelper.request();
    }

    static void showExportResult(ConfigExportCompatFragment
                                         fragment, boolean success) {
        Context ctx = fragment.getContext();
        // A fragment detached while the task ran, as on rotation, shows nothing.
        if (ctx == null)
            return;
        // Picks the success or error string; the snackbar is anchored to the view stored in
        // onViewCreated.
        String result = success ? ctx.getResources().getString(R.string.export_success_message) :
                ctx.getResources().getString(R.string.export_error_message);

        Snackbar.make(fragment.rootView, result, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Builds the config on a pool thread; it is an inner class so onPostExecute can reach the
     * fragment that started it.
     */
    public class ConfigExportCompatTask extends AsyncTask<String, Void, Boolean> {

        private final ContentResolver resolver;
        private final long timestamp;
        private final boolean preferenceFlag;

        /**
         * Runs on the calling thread while the fragment is attached, since getContext() is
         * dereferenced; timestamp, resolver and export flag are all read from the application
         * context before any background work.
         */
        public ConfigExportCompatTask() {
            Context context = getContext().getApplicationContext();
            this.timestamp = AppUtils.getTimestamp(context);
            this.resolver = context.getContentResolver();
            this.preferenceFlag = AppPreferences.get(context).isExportFlagEnabled();
        }

        @Override
        protected Boolean doInBackground(final String... paths) {
            // Only the first argument is used; the export button passes exactly one path.
            String path = paths[0];

            ConfigExporter exporter;
            try {
                exporter = new ConfigExporter();
            } catch (ParserConfigurationException e) {
                return false;
            }

            // Sections are written in the order playlists, categories, channels, favorites; a
            // query returning null leaves its section out without failing the export.
            Cursor cursor = resolver.query(ChannelsProvider.getInstance().getPlaylistsUri(), null, null, null, null);
            if (cursor != null) {
                exporter.writePlaylists(cursor);
                cursor.close();
            }
            cursor = resolver.query(ChannelsProvider.getInstance().getCategoriesUri(), null, null, null, null);
            if (cursor != null) {
                exporter.writeCategories(cursor);
                cursor.close();
            }
            cursor = resolver.query(ChannelsProvider.getInstance().getChannelsUri(), null, null, null, null);
            if (cursor != null) {
                // The last argument is true only when the timestamp is non-zero and the export
                // preference is on; a zero timestamp forces it false whatever the preference says.
                exporter.writeChannels(cursor, timestamp, timestamp != 0 && preferenceFlag);
                cursor.close();
            }
            cursor = resolver.query(ChannelsProvider.getInstance().getFavoritesUri(), null, null, null, null);
            if (cursor != null) {
                exporter.writeFavorites(cursor);
                cursor.close();
            }

            // The plain file path is parsed as a Uri, and the save outcome becomes the task result
            // that onPostExecute reports.
            return exporter.save(resolver, Uri.parse(path));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showExportResult(ConfigExportCompatFragment.this, result);
        }
    }
}
