/*
 * Creates the SQLite schema for version 1: playlists own categories and channels through foreign
 * keys, and two views add derived columns for reading. ChannelsProvider sends writes to the tables
 * and reads to the views. Foreign keys are switched on per connection in onConfigure, which runs
 * before onCreate, so the cascading deletes below take effect.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: playlists, their categories and channels. A channel row keeps what the
 * user set on it (favorite, manual sort order, custom icon, scale, aspect ratio, player flag)
 * across playlist reloads, which match rows by name and url. The views add each channel's
 * category title and lock, and each category's channel count.
 */
public class ChannelDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "channels.db";
    private static final int VERSION = 1;

    public ChannelDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite ignores REFERENCES clauses unless this is on for the connection; without it,
        // deleting a playlist would leave its categories and channels behind, and deleting a
        // category would leave channels pointing at a missing id.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // slot is UNIQUE, so each slot holds at most one playlist; days defaults to -1, the same
        // value PlaylistStore writes when a playlist has no params.
        db.execSQL("CREATE TABLE playlists ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "slot INTEGER UNIQUE,"
                + "name TEXT,"
                + "url TEXT,"
                + "format TEXT,"
                + "catchup_source TEXT,"
                + "days INTEGER NOT NULL DEFAULT -1,"
                + "tvg_url TEXT,"
                + "update_time INTEGER NOT NULL DEFAULT 0,"
                + "playlist_access_time INTEGER NOT NULL DEFAULT 0)");
        // A title appears once per playlist, but the same title may exist in several playlists,
        // each row with its own parental_control flag.
        db.execSQL("CREATE TABLE categories ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "playlist_id INTEGER NOT NULL REFERENCES playlists(_id) ON DELETE CASCADE,"
                + "title TEXT NOT NULL,"
                + "parental_control INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE (playlist_id, title))");
        // Deleting a category sets category_id to NULL and keeps the channel; scale defaults to
        // 100, while favorite, sort_order, aspect_ratio and vlc default to 0.
        db.execSQL("CREATE TABLE channels ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "playlist_id INTEGER NOT NULL REFERENCES playlists(_id) ON DELETE CASCADE,"
                + "category_id INTEGER REFERENCES categories(_id) ON DELETE SET NULL,"
                + "number INTEGER NOT NULL,"
                + "name TEXT NOT NULL,"
                + "url TEXT NOT NULL,"
                + "duration INTEGER NOT NULL DEFAULT -1,"
                + "tvg_id TEXT,"
                + "tvg_name TEXT,"
                + "logo TEXT,"
                + "catchup TEXT,"
                + "catchup_source TEXT,"
                + "catchup_days INTEGER NOT NULL DEFAULT 0,"
                + "icon TEXT,"
                + "favorite INTEGER NOT NULL DEFAULT 0,"
                + "sort_order INTEGER NOT NULL DEFAULT 0,"
                + "scale INTEGER NOT NULL DEFAULT 100,"
                + "aspect_ratio INTEGER NOT NULL DEFAULT 0,"
                + "vlc INTEGER NOT NULL DEFAULT 0)");
        // Matches the provider's default channel order: rows filtered by playlist_id and sorted by
        // number.
        db.execSQL("CREATE INDEX channels_playlist ON channels (playlist_id, number)");
        // The LEFT JOIN keeps channels without a category; for them category is NULL and IFNULL
        // makes parental_control 0, so they count as unlocked.
        db.execSQL("CREATE VIEW channels_view AS SELECT c.*, g.title AS category,"
                + " IFNULL(g.parental_control, 0) AS parental_control"
                + " FROM channels c LEFT JOIN categories g ON g._id = c.category_id");
        // The correlated subquery counts the channels in each category, giving 0 for a category
        // with none.
        db.execSQL("CREATE VIEW categories_view AS SELECT g.*,"
                + " (SELECT COUNT(*) FROM channels c WHERE c.category_id = g._id) AS channel_count"
                + " FROM categories g");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
