/*
 * Writes a built playlist's name, url and params into the playlists row for a given slot through
 * the content resolver. It updates the row found by slot or inserts a new one, and returns the
 * playlist rebuilt with its row id. savePlaylist runs this on a pool thread, while save itself
 * blocks on the resolver. One store is kept per process, tied to the application context's
 * resolver.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.core.util.Consumer;

import java.util.Objects;

import lib.iptv.core.playlist.PlaylistParams;

import ru.bellevio.android.iptv.common.loader.Playlist;

/**
 * Saves playlists into numbered slots. Saving into a taken slot keeps the row and its channels,
 * unless the url changed, which drops the channels so that the new address is loaded.
 */
public class PlaylistStore {

    private static PlaylistStore instance;

    private final ContentResolver resolver;

    private PlaylistStore(Context context) {
        resolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * The first call fixes the resolver; any later context argument is ignored.
     */
    public static synchronized PlaylistStore getInstance(Context context) {
        if (instance == null)
            instance = new PlaylistStore(context);
        return instance;
    }

    /** Saves in the background; the callback gets the stored playlist on that thread. */
    public void savePlaylist(Playlist.Builder builder, int slot, Consumer<Playlist> callback) {
        // The callback runs on a pool thread, not the main thread, so UI work in it needs its own
        // hop to the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> callback.accept(save(builder, slot)));
    }

    Playlist save(Playlist.Builder builder, int slot) {
        ChannelsProvider provider = ChannelsProvider.getInstance();
        Playlist playlist = builder.build();
        PlaylistParams params = playlist.getParams();

        ContentValues values = new ContentValues();
        values.put("name", playlist.getName());
        values.put("url", playlist.getUrl());
        // Without params, the format and catchup source are stored as null and days as -1, the
        // column default.
        values.put("format", params == null ? null : params.getFormat().name());
        values.put("catchup_source", params == null ? null : params.getCatchupSource());
        values.put("days", params == null ? -1 : params.getDays());
        // The access time is refreshed on every save, whether the row is new or existing.
        values.put("playlist_access_time", System.currentTimeMillis());

        long id;
        Cursor c = resolver.query(provider.getPlaylistsUri(), new String[]{"_id", "url"}, "slot=?",
                new String[]{String.valueOf(slot)}, null);
        try {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
                // Objects.equals treats two null urls as equal and a null against a value as a
                // change; a changed url deletes this playlist's channels and resets update_time to
                // 0, its column default.
                if (!Objects.equals(c.getString(1), playlist.getUrl())) {
                    resolver.delete(provider.getChannelsUri(), "playlist_id=?", new String[]{String.valueOf(id)});
                    values.put("update_time", 0);
                }
                // The row keeps its _id, so its categories stay attached, and so do its channels
                // when the url is unchanged.
                resolver.update(provider.getPlaylistUri(id), values, null, null);
            } else {
                // Only a new row gets its slot written; an existing row is found by slot and keeps
                // it.
                values.put("slot", slot);
                id = ContentUris.parseId(resolver.insert(provider.getPlaylistsUri(), values));
            }
        } finally {
            if (c != null)
                c.close();
        }
        // Calling setId on the same builder and building again gives the stored playlist its row
        // id.
        return builder.setId(id).build();
    }
}
