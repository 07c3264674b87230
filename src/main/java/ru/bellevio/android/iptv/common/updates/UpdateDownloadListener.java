package ru.bellevio.android.iptv.common.updates;

import java.io.File;

/**
 * Told on the main thread when the APK of a newer version has been downloaded.
 */
public interface UpdateDownloadListener {

    /**
     * The file lies in the app's cache under "updates" and is named by version.
     */
    void onUpdateDownloaded(File file);
}
