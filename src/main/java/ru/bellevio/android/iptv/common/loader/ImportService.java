package ru.bellevio.android.iptv.common.loader;

import android.content.Context;
import android.util.Log;

import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * Reports the end of a playlist import: it is logged, and observers of the playlist's row (such
 * as cursors on it) are told it changed.
 */
public class ImportService {

    private static final String TAG = "ImportService";

    private static ImportService instance;

    private final Context context;

    private ImportService(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * There is one instance per process, and it keeps only the application context.
     */
    public static synchronized ImportService get(Context context) {
        if (instance == null)
            instance = new ImportService(context);
        return instance;
    }

    /** flag: for a success whether the playlist was read again, for a restore whether it was forced. */
    public void notifyResult(long playlistId, String url, boolean flag, ImportEvent.Type type) {
        Log.i(TAG, type + " playlist " + playlistId + " (" + url + "), " + flag);
        // With a null observer, every observer registered on the playlist's row is told.
        context.getContentResolver().notifyChange(ChannelsProvider.getInstance().getPlaylistUri(playlistId), null);
    }
}
