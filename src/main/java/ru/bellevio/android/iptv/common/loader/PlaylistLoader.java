/*
 * Loads an IPTV playlist from its address into the channels provider in the background, after
 * first deciding whether a load is needed at all. That decision uses the stored update time, the
 * update interval from preferences, the force flag and whether the playlist already has channels.
 * A reload opens a stream chosen by the address type, parses it through PlaylistImporter and
 * commits it. On failure the loader either falls back to the channels already stored or builds a
 * readable error message. A finished or skipped load notifies ImportService and starts a TVG
 * update, and deliverLoaded and deliverError pass results to the Callback when one is set.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import free.shams.tv.R;

import lib.core.data.db.query.QueryBuilder;
import lib.core.io.net.HttpStreams;
import lib.core.io.playlist.PlaylistParser;
import lib.core.io.playlist.errors.InvalidFormatException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.concurrent.CancellationException;

import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.tvg.TvgUpdater;
import ru.bellevio.android.iptv.common.ui.ChannelSink;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public class PlaylistLoader extends AsyncLoader {

    private final String tag = PlaylistLoader.class.getSimpleName();

    private final Playlist playlist;

    /**
     * Outcome passed to the Callback; restored comes from the fallback path in buildErrorResult,
     * and a skipped load reports both flags as false.
     */
    public static class LoadResult {
        private final long playlistId;
        private final boolean reloaded;
        private final boolean restored;

        LoadResult(long playlistId, boolean reloaded, boolean restored) {
            this.playlistId = playlistId;
            this.reloaded = reloaded;
            this.restored = restored;
        }

        public long getPlaylistId() {
            return playlistId;
        }

        public boolean isReloaded() {
            return reloaded;
        }

        public boolean isRestored() {
            return restored;
        }
    }

    public interface Callback {
        void onError(String error);
        void onLoaded(LoadResult result);
    }

    private Callback callback;

    /**
     * Set through setForce; when true, a load happens regardless of the update time, and a failed
     * load that falls back to stored channels stays marked as restored.
     */
    private boolean forceUpdate;

    public PlaylistLoader(Context context, Callback callback, Playlist playlist) {
        super(context);

        this.callback = callback;
        this.playlist = playlist;
    }

    /**
     * Asks the provider for at most one channel id of this playlist; a null cursor counts as no
     * channels, which makes the caller load.
     */
    private boolean hasNoChannels() {
        final long playlist_id = playlist.getId();

        final QueryBuilder builder = new QueryBuilder();

        builder.where("playlist_id=?", String.valueOf(playlist_id));

        ContentResolver cr = getContext().getContentResolver();
        // The LIMIT is appended to the sort order so the query returns at most one row.
        Cursor c = cr.query(
                ChannelsProvider.getInstance().getChannelsUri(),
                new String[]{"_id"},
                builder.getSelection(),
                builder.getSelectionArgs(),
                "channels._id LIMIT 1");

        boolean noChannels = true;

        if (c != null) {
            noChannels = c.getCount() == 0;
            c.close();
        }

        return noChannels;
    }

    private String describeError(Exception e, String url) {

        // Drill down to deepest cause.
        Throwable cause = e;
        // Follows getCause until it is null or points back to itself, so a FileNotFoundException
        // wrapped in an IOException still picks the file-not-found message.
        while (cause != null) {
            Throwable next = cause.getCause();

            if (next == null || cause == next)
                break;

            cause = next;
        }

        if (cause instanceof FileNotFoundException) {
            return String.format(getContext().getString(R.string.file_not_found), url);
        } else if (cause instanceof SecurityException) {
            return String.format(getContext().getString(R.string.cannot_open_file), url);
        } else if (cause instanceof InvalidFormatException) {
            return getContext().getString(R.string.invalid_file_format);
        } else {
            // Any other cause is shown by its toString, which gives the class name and message.
            return cause.toString();
        }
    }

    private BufferedInputStream openStream(String url) throws IOException, URISyntaxException {

        // Newlines are removed before trimming so that an address pasted across lines still
        // matches the prefixes below.
        String trimmed = url.replaceAll("\n", "").trim();

        if (trimmed != null && trimmed.startsWith("file:///android_asset/")) {
            // For assets.
            Resources res = getContext().getResources();

            trimmed = trimmed.indexOf("file:///android_asset/") != -1
                    ? trimmed.substring(22)
                    : trimmed;

            return new BufferedInputStream(res.getAssets().open(trimmed));
        } else if (URLUtil.isContentUrl(trimmed)) {
            return new BufferedInputStream(getContext().getContentResolver().openInputStream(Uri.parse(trimmed)));
        } else if (AppUtils.isFilePath(trimmed)) {
            // For local files.
            return new BufferedInputStream(new FileInputStream(trimmed));
        } else {
            // Remote address.
            return HttpStreams.open(AppUtils.parseUrl(trimmed));
        }
    }

    /**
     * Returns 0 when the cursor or playlist row is missing, which makes the interval check in
     * loadInBackground treat the playlist as due.
     */
    private long getUpdateTime() {
        ContentResolver cr = getContext().getContentResolver();
        Uri uri = ChannelsProvider.getInstance().getPlaylistUri(playlist.getId());
        Cursor c = cr.query(uri, new String[]{"update_time"}, null, null, null);
        long update_time = c != null && c.moveToFirst()
                ? c.getLong(c.getColumnIndex("update_time")) : 0;
        if (c != null)
            c.close();
        return update_time;
    }

    private ImportResult buildErrorResult(Exception e) {
        boolean restored = true;
        final String url = playlist.getUrl();
        final long playlistId = playlist.getId();

        // With channels still stored, the failure is reported as a restore, and the old channels
        // stay in use instead of an error being shown.
        if (!hasNoChannels()) {
            // Channels from an earlier load are still available.
            ImportService.get(
                    getContext())
                    .notifyResult(playlistId, url, forceUpdate,
                            ImportEvent.Type.updated_playlist_restore);

            // Not restored when a scheduled update of an already loaded playlist failed.
            if (!forceUpdate && getUpdateTime() != 0) {
                restored = false;
            }

            // reloaded is false because no new channels were stored.
            return new ImportResult(new LoadResult(playlistId, false, restored), null);
        }

        // Without stored channels, the message depends on the address type: local file, asset,
        // content Uri or remote address.
        String error = getContext().getString(R.string.failed_to_load_channels) + ":\n";

        if (AppUtils.isFilePath(url)) {
            error += describeError(e, url);
        } else if (url != null && url.startsWith("file:///android_asset/")) {
            // Only the asset path after the 22-character prefix appears in the message.
            error += describeError(e, url.indexOf("file:///android_asset/") != -1 ? url.substring(22) : url);
        } else if (URLUtil.isContentUrl(url)) {
            error += String.format(getContext().getString(R.string.cannot_open_file), playlist.getName());
        } else {
            // For remote addresses the exception itself is checked, not its deepest cause, so a
            // Throwable wrapped in loadInBackground reports a server connection error.
            if (e instanceof MalformedURLException || e instanceof URISyntaxException) {
                error += String.format(getContext().getString(R.string.invalid_address), url);
            } else if (e instanceof FileNotFoundException) {
                error += String.format(getContext().getString(R.string.file_not_found_on_server), url);
            } else if (e instanceof InvalidFormatException) {
                error += getContext().getString(R.string.invalid_file_format);
            } else {
                error += getContext().getString(R.string.server_connection_error);
            }
        }

        // Carries no LoadResult, only the message.
        return new ImportResult(null, error);
    }

    /**
     * Notifies ImportService with the success flag and then updates the TVG data, whether or not
     * the playlist was reloaded.
     */
    private ImportResult finishUpdate(long playlistId, String url, LoadResult l, boolean success) {
        ImportService.get(getContext())
                .notifyResult(playlistId, url, success, ImportEvent.Type.update_playlist_success);
        TvgUpdater.update(getContext(), playlistId);

        return new ImportResult(l, null);
    }

    @Override
    @Nullable
    public Object loadInBackground() {
        // Load only if the user forces a reload, the update interval has passed
        // or the playlist has no channels yet.

        BufferedInputStream stream = null;
        ImportResult result;

        final long playlistId = playlist.getId();
        final String url = playlist.getUrl();
        long update_time = getUpdateTime();

        // With update_time 1000 and an interval of 3600000, a reload is due once the clock passes
        // 3601000; with update_time 0, it is due almost at once.
        boolean updateTimeIsUp = (update_time + AppPreferences.get(this.getContext()).getUpdateInterval()
                < System.currentTimeMillis());

        // hasNoChannels is evaluated last, so its provider query runs only when neither earlier
        // condition holds.
        if (forceUpdate || updateTimeIsUp || hasNoChannels()) {
            try {
                stream = openStream(url);
                result = finishUpdate(playlistId, url, parseStream(stream), true);
            } catch (InvalidFormatException e) {
                result = buildErrorResult(e);
            } catch (Exception e) {
                result = buildErrorResult(e);
            } catch (Throwable t) {
                // Errors that are not Exceptions are wrapped so that buildErrorResult can accept
                // them; describeError unwraps them again.
                result = buildErrorResult(new RuntimeException(t));
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        } else {
            // If update is not forced, stop reloading here.
            result = finishUpdate(playlistId, url, new LoadResult(playlistId, false, false), false);
        }

        return result;
    }

    /**
     * Feeds the stream through the parser into the importer and commits only after a complete
     * parse; any exception rolls back before it is rethrown. Cancellation is polled through
     * isLoadInBackgroundCanceled.
     */
    protected LoadResult parseStream(BufferedInputStream stream) throws IOException, InterruptedException {

        PlaylistImporter importer = new PlaylistImporter(getContext(), playlist, new ImportProgressListener(this));
        try {
            ChannelSink sink = ChannelSink.create(getContext());

            try {
                PlaylistParser.parse(stream, sink, importer.getChannelHandler(), this::isLoadInBackgroundCanceled);
            } catch (CancellationException e) {
                // A cancelled parse still flushes buffered channels; the rethrown
                // CancellationException is a RuntimeException, so the outer catch then rolls back.
                importer.flush();
                throw e;
            }

            importer.flush();
            importer.commit();
            return importer.getResult();
        } catch (Exception e) {
            importer.rollback();
            throw e;
        }
    }

    @Override
    public void deliverLoaded(Object result) {
        // The result must be a LoadResult; any other type throws ClassCastException.
        LoadResult loadResult = (LoadResult) result;
        Callback c = this.callback;
        if (c != null) {
            c.onLoaded(loadResult);
        }
    }

    @Override
    public void deliverError(Object error) {
        String e = (String) error;
        Callback c = this.callback;
        if (c != null) {
            c.onError(e);
        }
    }

    /**
     * Read by loadInBackground and buildErrorResult during the next load.
     */
    public void setForce(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setCallback(Callback callback) {
        this.callback = null;
    }
}
