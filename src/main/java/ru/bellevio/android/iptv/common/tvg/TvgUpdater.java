/*
 * Keeps one XMLTV guide per playlist in a local SQLite table. update fetches the playlist's guide
 * address over HTTP, unzipping addresses ending in .gz, and passes the stream to store. store
 * deletes the playlist's rows and parses the new ones in one transaction, and queryProgrammes
 * reads one channel's rows for the guide screens. All callers share one lazily opened database,
 * and each committed store notifies PROGRAMMES_URI and the channels uri so observing cursors
 * reload.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import app.epg.EpgSources;
import lib.core.io.net.HttpStreams;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * Fetches the XMLTV guide that a playlist names (its url-tvg) and keeps its programmes in the
 * programmes table, keyed by playlist and XMLTV channel id (the channels' tvg-id).
 */
public class TvgUpdater {

    private static final String TAG = TvgUpdater.class.getSimpleName();

    /** Observers of the guide are told through this uri when a playlist's programmes change. */
    public static final Uri PROGRAMMES_URI = Uri.parse("content://free.shams.tv.channels/programmes");

    /**
     * Created on first use under the class lock in getDatabase and then kept.
     */
    private static Database database;

    /** The programmes, one row each; categories are joined by newlines. */
    static class Database extends SQLiteOpenHelper {

        Database(Context context) {
            super(context, "tvg.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE programmes ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "playlist_id INTEGER NOT NULL,"
                    + "channel TEXT NOT NULL,"
                    + "start INTEGER NOT NULL,"
                    + "stop INTEGER NOT NULL,"
                    + "title TEXT,"
                    + "subtitle TEXT,"
                    + "description TEXT,"
                    + "categories TEXT,"
                    + "icon TEXT,"
                    + "rating TEXT)");
            // Serves queryProgrammes: equality on playlist and channel, then rows in start order.
            db.execSQL("CREATE INDEX programmes_channel ON programmes (playlist_id, channel, start)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    static synchronized SQLiteDatabase getDatabase(Context context) {
        // The helper is built on the application context rather than on whichever component asked
        // first.
        if (database == null)
            database = new Database(context.getApplicationContext());
        return database.getWritableDatabase();
    }

    /**
     * A channel's programmes that end after the given time, by start time.
     */
    public static Cursor queryProgrammes(Context context, long playlistId, String channel, long after) {
        // Only programmes still running or still to come at after are returned; stop>after drops
        // those that ended at or before it.
        Cursor c = getDatabase(context).query("programmes", null, "playlist_id=? AND channel=? AND stop>?",
                new String[]{String.valueOf(playlistId), String.valueOf(channel), String.valueOf(after)},
                null, null, "start");
        // A CursorLoader observing this cursor reloads when store notifies PROGRAMMES_URI.
        c.setNotificationUri(context.getContentResolver(), PROGRAMMES_URI);
        return c;
    }

    /**
     * Runs on the playlist loader's thread after each load: a playlist without a guide address
     * keeps no programmes; a guide that fails to load leaves the earlier programmes in place.
     */
    public static void update(Context context, long playlistId) {
        String url = EpgSources.getInstance(context).get(playlistId);
        if (TextUtils.isEmpty(url)) {
            // Storing null deletes the playlist's programmes and inserts none, so a guide taken
            // out of the playlist also leaves the screens.
            store(context, playlistId, null);
            return;
        }

        try (InputStream in = HttpStreams.open(new URL(url.trim()))) {
            // An address ending in .gz is read through a gunzip stream; the try closes the HTTP
            // stream underneath.
            store(context, playlistId, url.trim().endsWith(".gz") ? new GZIPInputStream(in) : in);
        } catch (IOException | RuntimeException e) {
            // store wraps parse errors in a RuntimeException, so a bad document is caught here
            // too, after its transaction has rolled back.
            Log.w(TAG, "Guide " + url + " not loaded: " + e);
        }
    }

    /**
     * Replaces the playlist's programmes with those of the XMLTV stream (none for null), in one
     * transaction, so a broken guide keeps the old ones.
     */
    static void store(Context context, long playlistId, InputStream xmltv) {
        SQLiteDatabase db = getDatabase(context);
        db.beginTransaction();
        try {
            // The delete is inside the transaction: if parsing throws, setTransactionSuccessful is
            // skipped, and endTransaction rolls back the delete together with any inserted rows.
            db.delete("programmes", "playlist_id=?", new String[]{String.valueOf(playlistId)});
            if (xmltv != null)
                parse(xmltv, db, playlistId);
            db.setTransactionSuccessful();
        } catch (IOException | XmlPullParserException e) {
            // The wrapping lets update catch parse failures in its RuntimeException branch; the
            // notifications below are then never reached.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
        context.getContentResolver().notifyChange(PROGRAMMES_URI, null);
        context.getContentResolver().notifyChange(ChannelsProvider.getInstance().getChannelsUri(), null);
    }

    private static void parse(InputStream in, SQLiteDatabase db, long playlistId)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        // SimpleDateFormat is not thread-safe, so each parse makes its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        // row is non-null only between a programme's start and end tags, so child tags outside a
        // programme are ignored.
        ContentValues row = null;
        String categories = null;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("programme".equals(name)) {
                    row = new ContentValues();
                    // Reset for each programme, so categories never carry over from the one
                    // before.
                    categories = null;
                    row.put("playlist_id", playlistId);
                    row.put("channel", parser.getAttributeValue(null, "channel"));
                    row.put("start", parseTime(format, parser.getAttributeValue(null, "start")));
                    row.put("stop", parseTime(format, parser.getAttributeValue(null, "stop")));
                } else if (row != null) {
                    switch (name) {
                        case "title":
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, which the loop's next() then steps past.
                            row.put("title", parser.nextText());
                            break;
                        case "sub-title":
                            row.put("subtitle", parser.nextText());
                            break;
                        case "desc":
                            row.put("description", parser.nextText());
                            break;
                        case "category":
                            String category = parser.nextText();
                            // Several category tags are joined with newlines; for example,
                            // categories News and Sport are stored as the two lines News and
                            // Sport.
                            categories = categories == null ? category : categories + "\n" + category;
                            break;
                        case "icon":
                            // The icon's address comes from the src attribute, not from element
                            // text.
                            row.put("icon", parser.getAttributeValue(null, "src"));
                            break;
                        case "value":
                            // Any value element inside the programme fills the rating column, and
                            // a later one overwrites an earlier one.
                            row.put("rating", parser.nextText());
                            break;
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "programme".equals(name) && row != null) {
                row.put("categories", categories);
                // A programme whose channel, start or stop is missing or unparsable is dropped,
                // since those columns are NOT NULL.
                if (row.getAsString("channel") != null && row.getAsLong("start") != null
                        && row.getAsLong("stop") != null)
                    db.insert("programmes", null, row);
                row = null;
            }
        }
    }

    /** XMLTV times read "20261213013000 +0100"; a missing zone means UTC. */
    private static Long parseTime(SimpleDateFormat format, String time) {
        if (time == null)
            return null;
        try {
            String t = time.trim();
            // A 14-character time has no zone, so +0000 is appended to fit the pattern; other
            // lengths are parsed as given, and a mismatch returns null.
            return format.parse(t.length() == 14 ? t + " +0000" : t).getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
