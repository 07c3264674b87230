/*
 * Exports playlists, categories, channels and favorites to an XML document whose location the user
 * chooses in the system document picker. The export button calls onExportClicked, which starts a
 * create-document request with a timestamped suggested name. onActivityResult then runs
 * ConfigExportTask on the thread pool with the returned Uri, and the task's onPostExecute reports
 * success or failure in a snackbar through showExportResult.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import free.shams.tv.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import ru.bellevio.android.iptv.common.config.ConfigExporter;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class ConfigExportFragment extends Fragment {

    private View rootView;

    /**
     * Stamps the suggested name with year, month, day, underscore, hours, minutes and seconds,
     * computed anew on each click.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public void onExportClicked(View view) {
            // CATEGORY_OPENABLE limits the picker to locations that can be opened as streams,
            // while the text/xml type and EXTRA_TITLE preset the new document.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/xml");
            intent.putExtra(Intent.EXTRA_TITLE, String.format("iptv_config_%s.xml", formatter.format(new Date())));
        // Asks the picker to start at the external storage root.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.fromFile(Environment.getExternalStorageDirectory()));
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 3 matches the one onExportClicked uses; a cancelled pick or null data
            // starts nothing and shows no message.
            if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                            new ConfigExportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
                    }
            }

    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_export_config, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for showExportResult, which anchors its snackbar to this view.
        rootView = view;

        Button exportButton = view.findViewById(R.id.export_button);
        exportButton.setOnClickListener(this::onExportClicked);
    }

    /**
     * Static and given the fragment explicitly; a fragment detached while the task ran, as on
     * rotation, has no context and shows nothing.
     */
    static void showExportResult(ConfigExportFragment fragment, boolean success) {
        if (fragment.getContext() == null)
            return;
        Resources resources = fragment.getContext().getResources();
        String resultMessage = resources.getString(success
                ? R.string.export_success_message
                : R.string.export_error_message
        );

        Snackbar.make(fragment.rootView, resultMessage, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Runs the same query-and-write sequence as ConfigExportCompatTask, but save receives the
     * document Uri returned by the picker instead of a parsed file path.
     */
    public class ConfigExportTask extends AsyncTask<Uri, Void, Boolean> {

        private final ContentResolver resolver;
        private final long timestamp;
        private final boolean preferenceFlag;

        /**
         * Reads timestamp, resolver and export flag on the calling thread; getContext() is
         * dereferenced, so construction needs an attached fragment.
         */
        public ConfigExportTask() {
            Context context = getContext().getApplicationContext();
            this.timestamp = AppUtils.getTimestamp(context);
            this.resolver = context.getContentResolver();
            this.preferenceFlag = AppPreferences.get(context).isExportFlagEnabled();
        }

        @Override
        protected Boolean doInBackground(final Uri... paths) {
            Uri path = paths[0];

            ConfigExporter exporter;
            try {
                exporter = new ConfigExporter();
            } catch (ParserConfigurationException e) {
                return false;
            }

            // Playlists, categories, channels and favorites are written in that order; a null
            // cursor simply leaves its section out.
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
                // The last argument is true only for a non-zero timestamp with the export
                // preference on.
                exporter.writeChannels(cursor, timestamp, timestamp != 0 && preferenceFlag);
                cursor.close();
            }
            cursor = resolver.query(ChannelsProvider.getInstance().getFavoritesUri(), null, null, null, null);
            if (cursor != null) {
                exporter.writeFavorites(cursor);
                cursor.close();
            }

            // The save outcome is the task result that decides which snackbar text is shown.
            return exporter.save(resolver, path);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showExportResult(ConfigExportFragment.this, result);
        }
    }
}
