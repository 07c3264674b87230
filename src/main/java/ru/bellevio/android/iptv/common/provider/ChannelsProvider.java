/*
 * Exposes the channel database as a content provider. A UriMatcher maps each uri to a code; reads
 * go through the two views and writes go to the underlying tables. Item uris that end in an id get
 * an _id condition added to the caller's selection. Each single write notifies all four list uris,
 * while applyBatch runs its operations in one transaction and sets inBatch so that notification
 * happens once, after commit.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Content provider over {@link ChannelDatabaseHelper}: playlists, categories (with a
 * channel_count column), channels (with their category title and parental_control) and
 * favorites (the favorite channels in manual sort order). A batch runs in one transaction.
 */
public class ChannelsProvider extends ContentProvider {

    public static final String AUTHORITY = "free.shams.tv.channels";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static final int PLAYLISTS = 1;
    private static final int PLAYLIST = 2;
    private static final int CATEGORIES = 3;
    private static final int CATEGORY = 4;
    private static final int CHANNELS = 5;
    private static final int CHANNEL = 6;
    private static final int FAVORITES = 7;

    /**
     * NO_MATCH makes match return -1 for unknown uris; table then throws, and query throws
     * directly.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "playlists/#", PLAYLIST);
        MATCHER.addURI(AUTHORITY, "categories", CATEGORIES);
        MATCHER.addURI(AUTHORITY, "categories/#", CATEGORY);
        MATCHER.addURI(AUTHORITY, "channels", CHANNELS);
        MATCHER.addURI(AUTHORITY, "channels/#", CHANNEL);
        MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
    }

    private static ChannelsProvider instance;

    private ChannelDatabaseHelper helper;
    private boolean inBatch;

    /**
     * An instance created here before onCreate runs is replaced when onCreate registers itself
     * under the same class lock.
     */
    public static synchronized ChannelsProvider getInstance() {
        if (instance == null)
            instance = new ChannelsProvider();
        return instance;
    }

    @Override
    public boolean onCreate() {
        helper = new ChannelDatabaseHelper(getContext());
        synchronized (ChannelsProvider.class) {
            instance = this;
        }
        return true;
    }

    public Uri getPlaylistsUri() {
        return Uri.withAppendedPath(BASE_URI, "playlists");
    }

    public Uri getPlaylistUri(long id) {
        return ContentUris.withAppendedId(getPlaylistsUri(), id);
    }

    public Uri getCategoriesUri() {
        return Uri.withAppendedPath(BASE_URI, "categories");
    }

    public Uri getChannelsUri() {
        return Uri.withAppendedPath(BASE_URI, "channels");
    }

    public Uri getFavoritesUri() {
        return Uri.withAppendedPath(BASE_URI, "favorites");
    }

    /** The table written for a uri. */
    private static String table(int match) {
        // Only the six list and item codes map to a table; FAVORITES and unknown codes fall
        // through to the exception, so favorites can be read but not written through this
        // provider.
        switch (match) {
            case PLAYLISTS:
            case PLAYLIST:
                return "playlists";
            case CATEGORIES:
            case CATEGORY:
                return "categories";
            case CHANNELS:
            case CHANNEL:
                return "channels";
        }
        throw new IllegalArgumentException("Unknown uri");
    }

    /**
     * For an item uri, the id from the last path segment is ANDed onto the selection. For example,
     * categories/5 with selection title=? becomes (title=?) AND (_id=?), and idArgs turns {News}
     * into {News, 5}, keeping placeholders and arguments in the same order.
     */
    private static String idSelection(Uri uri, int match, String selection) {
        if (match == PLAYLIST || match == CATEGORY || match == CHANNEL)
            return DatabaseUtils.concatenateWhere(selection, "_id=?");
        return selection;
    }

    private static String[] idArgs(Uri uri, int match, String[] args) {
        if (match == PLAYLIST || match == CATEGORY || match == CHANNEL)
            return DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()});
        return args;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String defaultOrder;
        switch (match) {
            case PLAYLISTS:
            case PLAYLIST:
                builder.setTables("playlists");
                defaultOrder = "slot";
                break;
            case CATEGORIES:
            case CATEGORY:
                // The alias lets callers write selections and projections against the name
                // categories while reading the view, which adds channel_count.
                builder.setTables("categories_view AS categories");
                defaultOrder = "_id";
                break;
            case CHANNELS:
            case CHANNEL:
                // Likewise, channels here is the view, with the category title and
                // parental_control added.
                builder.setTables("channels_view AS channels");
                defaultOrder = "number";
                break;
            case FAVORITES:
                builder.setTables("channels_view AS channels");
                // Favorites share the channels view and add favorite<>0 to any caller selection;
                // rows order by sort_order with number breaking ties, so two favorites both at
                // sort_order 0 come in channel-number order.
                selection = DatabaseUtils.concatenateWhere(selection, "favorite<>0");
                defaultOrder = "sort_order, number";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // A caller's sortOrder replaces the default one entirely; a null one falls back to the
        // order chosen above.
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, idSelection(uri, match, selection),
                idArgs(uri, match, selectionArgs), null, null, sortOrder == null ? defaultOrder : sortOrder);
        // notifyChange signals every list uri, so list cursors refresh after a write to any table,
        // since the views combine tables.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        int match = MATCHER.match(uri);
        // For example, channels/6 gives vnd.android.cursor.item/ followed by the authority and
        // .channels; favorites is reported as a directory of channels, and an unknown uri throws
        // from table.
        return (match == PLAYLIST || match == CATEGORY || match == CHANNEL ? "vnd.android.cursor.item/" :
                "vnd.android.cursor.dir/") + AUTHORITY + "." + table(match == FAVORITES ? CHANNELS : match);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // insertOrThrow turns a constraint failure, such as a second playlist in a taken slot,
        // into an exception instead of returning -1; the returned uri appends the new row id to
        // the given uri.
        long id = helper.getWritableDatabase().insertOrThrow(table(match), null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().delete(table(match), idSelection(uri, match, selection),
                idArgs(uri, match, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().update(table(match), values, idSelection(uri, match, selection),
                idArgs(uri, match, selectionArgs));
        notifyChange();
        return count;
    }

    /** All operations are applied in one transaction: if one fails, none stays. */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentProviderResult[] results;
        // The lock serialises batches on this provider, so inBatch belongs to one batch at a time.
        synchronized (this) {
            db.beginTransaction();
            // super.applyBatch calls this provider's insert, update and delete for each operation;
            // the flag stops each of them from notifying observers mid-transaction, before the
            // data is committed.
            inBatch = true;
            try {
                // If any operation throws, setTransactionSuccessful is skipped, endTransaction
                // rolls every operation back, the exception reaches the caller, and the
                // notifyChange below does not run.
                results = super.applyBatch(operations);
                db.setTransactionSuccessful();
            } finally {
                // Cleared before the transaction ends, even on failure, so later single writes
                // notify again.
                inBatch = false;
                db.endTransaction();
            }
        }
        // One notification for the whole batch, after commit and outside the lock.
        notifyChange();
        return results;
    }

    /** Tells every list's observers; a write to one table changes what the views show. */
    private void notifyChange() {
        if (!inBatch) {
            // Every list uri is notified for any write, since, for example, a channel update
            // changes the categories' channel_count and the favorites list.
            for (Uri uri : new Uri[]{getPlaylistsUri(), getCategoriesUri(), getChannelsUri(), getFavoritesUri()})
                getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
