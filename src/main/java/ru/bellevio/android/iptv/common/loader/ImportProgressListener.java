package ru.bellevio.android.iptv.common.loader;

import java.util.concurrent.CancellationException;

/**
 * Told by PlaylistImporter how many channels it has read; stops the import when the loader's
 * load was cancelled.
 */
public class ImportProgressListener {

    private final PlaylistLoader loader;

    public ImportProgressListener(PlaylistLoader loader) {
        this.loader = loader;
    }

    public void onProgress(int channels) {
        // Throwing stops the parser and importer partway through a playlist. With a null loader
        // the import is never cancelled.
        if (loader != null && loader.isLoadInBackgroundCanceled())
            throw new CancellationException("Import cancelled after " + channels + " channels");
    }
}
