/*
 * Checks a JSON update description on a background thread, downloads a newer APK into the cache
 * and tells the registered listeners on the main thread. The checking flag blocks a second check
 * until the running one reports. downloadedVersion remembers the last version delivered, so a
 * later check that sees the same version downloads nothing.
 */
package ru.bellevio.android.iptv.common.updates;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the update source of UpdateConfig whether a version newer than the installed one exists,
 * downloads its APK into the cache and hands the file to the registered listeners, once per
 * version.
 */
public final class UpdateManager {

    private static final List<UpdateDownloadListener> listeners = new ArrayList<>();
    private static boolean checking;
    private static int downloadedVersion;

    private UpdateManager() {
    }

    public static void register(UpdateDownloadListener listener) {
        // A listener registered twice is still called only once per download.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(UpdateDownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts a check in the background unless one is running.
     */
    public static void check(Context context) {
        // The flag is cleared in onPostExecute, whether or not a file was fetched.
        if (!checking) {
            checking = true;
            // The task keeps only the application context, and the thread pool executor runs it
            // alongside other AsyncTasks rather than on the shared serial executor.
            new CheckTask(context.getApplicationContext())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static void copy(InputStream is, OutputStream os) throws Exception {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
    }

    private static class CheckTask extends AsyncTask<Void, Void, File> {

        private final Context context;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private int version;

        CheckTask(Context context) {
            this.context = context;
        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                URL url = new URL(UpdateConfig.UPDATE_URL);
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                try (InputStream is = url.openStream()) {
                    copy(is, json);
                }
                JSONObject update = new JSONObject(json.toString("UTF-8"));
                version = update.getInt("versionCode");
                int installed = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode;
                // For example, with 5 installed and versionCode 6, this downloads update-6.apk;
                // once 6 has been delivered, a later check that still sees 6 returns null here.
                if (version <= installed || version == downloadedVersion) {
                    return null;
                }
                File dir = new File(context.getCacheDir(), "updates");
                dir.mkdirs();
                File file = new File(dir, "update-" + version + ".apk");
                // The apk field is resolved against the JSON address, so a bare file name points
                // to a file beside it.
                try (InputStream is = new URL(url, update.getString("apk")).openStream();
                     OutputStream os = new FileOutputStream(file)) {
                    copy(is, os);
                }
                return file;
            } catch (Exception e) {
                // Any failure, whether network, JSON or file, ends as no file, so the listeners
                // are not called.
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            checking = false;
            if (file != null) {
                downloadedVersion = version;
                // Iterating over a copy lets a listener unregister itself during the callback.
                for (UpdateDownloadListener listener : new ArrayList<>(listeners)) {
                    listener.onUpdateDownloaded(file);
                }
            }
        }
    }
}
