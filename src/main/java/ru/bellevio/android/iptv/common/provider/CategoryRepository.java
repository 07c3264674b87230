package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes what the user sets on categories and channels. A channel is named by its url (its key)
 * and its name, which stay the same across playlist reloads.
 */
public class CategoryRepository {

    private static final String TAG = "CategoryRepository";

    private final ContentResolver resolver;
    private final ChannelsProvider provider = ChannelsProvider.getInstance();

    public CategoryRepository(Context context) {
        this.resolver = context.getContentResolver();
    }

    /** Locks or unlocks the categories of this title in every playlist. */
    public void setLocked(String categoryName, boolean locked) {
        // This matches by title, so the same title is locked in every playlist. Each playlist has
        // its own row for that title.
        ContentValues values = new ContentValues();
        values.put("parental_control", locked ? 1 : 0);
        resolver.update(provider.getCategoriesUri(), values, "title=?", new String[]{categoryName});
    }

    /**
     * Only the row with this id changes. The same title in other playlists is left as it is.
     */
    public void setLocked(long categoryId, boolean locked) {
        ContentValues values = new ContentValues();
        values.put("parental_control", locked ? 1 : 0);
        resolver.update(ContentUris.withAppendedId(provider.getCategoriesUri(), categoryId), values, null, null);
    }

    public void setParentalControl(long categoryId, boolean locked) {
        setLocked(categoryId, locked);
    }

    /** Stores a per-channel player setting, e.g. column "scale" or "aspect_ratio". */
    public void updateChannelSetting(String channelKey, String column, int value) {
        // column is written into the SQL as a column name, so it must be a real channels column.
        // This matches by url only, so every row with this url, in any playlist, gets the value.
        ContentValues values = new ContentValues();
        values.put(column, value);
        resolver.update(provider.getChannelsUri(), values, "url=?", new String[]{channelKey});
    }

    /** Remembers that the channel plays with the VLC engine. */
    public void setChannelFlag(String name, String channelKey, boolean vlc) {
        // Both name and url must match, so a renamed entry at the same address is not flagged.
        ContentValues values = new ContentValues();
        values.put("vlc", vlc ? 1 : 0);
        resolver.update(provider.getChannelsUri(), values, "name=? AND url=?", new String[]{name, channelKey});
    }

    /** Sets a custom icon on the channels of this name; it is shown instead of the playlist logo. */
    public void updateIcon(String name, Uri icon) {
        ContentValues values = new ContentValues();
        // Stored as text; clearCustomIcons reads it back with Uri.parse.
        values.put("icon", icon.toString());
        resolver.update(provider.getChannelsUri(), values, "name=?", new String[]{name});
    }

    /** Drops all custom icons and deletes the local image copies made for them. */
    public void clearCustomIcons() {
        Cursor cursor = resolver.query(provider.getChannelsUri(), new String[]{"icon"}, "icon IS NOT NULL",
                null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Uri icon = Uri.parse(cursor.getString(0));
                // Only file-scheme icons are local copies, so only those are deleted. The result
                // of delete is ignored, so a file that is already gone does not stop the loop.
                if ("file".equals(icon.getScheme()) && icon.getPath() != null)
                    new File(icon.getPath()).delete();
            }
            cursor.close();
        }
        // The icons are cleared only after the files have been deleted.
        ContentValues values = new ContentValues();
        values.putNull("icon");
        resolver.update(provider.getChannelsUri(), values, "icon IS NOT NULL", null);
    }

    /**
     * Collects manual sort orders and writes them in one transaction in the background; the
     * listener then runs on the main thread.
     */
    public class SortOrderBatch {

        private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        private Runnable onComplete;

        /** channelKey is the channel's url, sortKey its name. */
        public void setSortOrder(String channelKey, String sortKey, int order) {
            // This matches on url and name, the pair that stays the same across playlist reloads.
            operations.add(ContentProviderOperation.newUpdate(provider.getChannelsUri())
                    .withValue("sort_order", order)
                    .withSelection("url=? AND name=?", new String[]{channelKey, sortKey})
                    .build());
        }

        public void setOnCompleteListener(Runnable onComplete) {
            this.onComplete = onComplete;
        }

        public void execute() {
            // The list and listener are copied now, so later setSortOrder or setOnCompleteListener
            // calls do not change this run.
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>(operations);
            final Runnable listener = onComplete;
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    resolver.applyBatch(ChannelsProvider.AUTHORITY, batch);
                } catch (Exception e) {
                    // The provider applies the batch in one transaction, so a failure saves none
                    // of the orders. It is only logged, and the listener still runs.
                    Log.e(TAG, "Can't save sort order", e);
                }
                // This runs on a pool thread, so the listener is posted to the main looper.
                if (listener != null)
                    new Handler(Looper.getMainLooper()).post(listener);
            });
        }
    }
}
