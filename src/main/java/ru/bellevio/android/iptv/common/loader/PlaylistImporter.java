/*
 * Merges a parsed playlist into the stored channels and categories. The constructor reads the rows
 * already stored for the playlist. The handler from getChannelHandler turns each parsed entry into
 * an insert or update operation, and flush adds the deletions and the playlist row update. Then
 * commit applies the whole list, or rollback discards it. The header set by onHeader, the maps of
 * old rows and the running channel count are shared by all these steps.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lib.core.io.playlist.PlaylistParser;
import lib.iptv.core.playlist.PlaylistParams;

import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * Writes a parsed playlist into the database in one transaction. Channels that were there
 * before (same name and url) keep their row and what the user set on them; the others are
 * added, and channels and categories gone from the playlist are deleted. Nothing is written
 * before commit; rollback drops the import.
 */
public class PlaylistImporter {

    /**
     * onProgress runs once every 100 channels, at 100, 200 and so on. A CancellationException it
     * throws leaves addChannel and stops the parse.
     */
    private static final int PROGRESS_STEP = 100;

    private final ContentResolver resolver;
    private final Playlist playlist;
    private final ImportProgressListener progressListener;
    private final ChannelsProvider provider = ChannelsProvider.getInstance();

    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    /**
     * Stored category titles mapped to their row ids. Used categories are kept and the rest are
     * deleted in flush.
     */
    private final Map<String, Long> categories = new HashMap<>();
    /**
     * Titles of categories created during this import, mapped to the index of their insert
     * operation in operations.
     */
    private final Map<String, Integer> newCategories = new HashMap<>();
    private final Set<Long> usedCategories = new HashSet<>();
    /**
     * Old channel ids queued per name-and-url key. Duplicates are matched one to one, in order:
     * two stored rows and three equal entries give two updates and one insert.
     */
    private final Map<String, Deque<Long>> channels = new HashMap<>();
    /**
     * Until onHeader runs, header lookups find nothing, so channels parsed before the header do
     * not inherit its attributes.
     */
    private Map<String, String> header = Collections.emptyMap();
    private int count;

    public PlaylistImporter(Context context, Playlist playlist, ImportProgressListener progressListener) {
        this.resolver = context.getContentResolver();
        this.playlist = playlist;
        this.progressListener = progressListener;

        // A null cursor leaves the maps empty, so every entry is inserted as a new row.
        String[] args = {String.valueOf(playlist.getId())};
        Cursor c = resolver.query(provider.getCategoriesUri(), new String[]{"_id", "title"}, "playlist_id=?", args, null);
        if (c != null) {
            while (c.moveToNext())
                categories.put(c.getString(1), c.getLong(0));
            c.close();
        }
        c = resolver.query(provider.getChannelsUri(), new String[]{"_id", "name", "url"}, "playlist_id=?", args, null);
        if (c != null) {
            while (c.moveToNext())
                channels.computeIfAbsent(key(c.getString(1), c.getString(2)), k -> new ArrayDeque<>()).add(c.getLong(0));
            c.close();
        }
    }

    private static String key(String name, String url) {
        return name + '\n' + url;
    }

    public PlaylistParser.Handler getChannelHandler() {
        return new PlaylistParser.Handler() {
            @Override
            public void onHeader(java.util.Map<String, String> attributes) {
                header = attributes;
            }

            @Override
            public void onChannel(PlaylistParser.Entry entry) {
                addChannel(entry);
            }
        };
    }

    /** A channel's attribute, else the playlist header's. */
    private String attribute(PlaylistParser.Entry entry, String name) {
        String value = entry.getAttribute(name);
        // An empty channel value counts as missing, so the header's value is used instead.
        return value != null && !value.isEmpty() ? value : header.get(name);
    }

    private void addChannel(PlaylistParser.Entry entry) {
        count++;
        if (count % PROGRESS_STEP == 0 && progressListener != null)
            progressListener.onProgress(count);

        PlaylistParams params = playlist.getParams();
        String catchupSource = attribute(entry, "catchup-source");
        // A non-number parses as 0. A value of 0 or less falls back to the params' days, clamped
        // at 0: "abc" with params days 7 gives 7, and params days -3 gives 0.
        int catchupDays = parseInt(attribute(entry, "catchup-days"));
        if (catchupDays <= 0 && params != null)
            catchupDays = Math.max(params.getDays(), 0);

        ContentProviderOperation.Builder builder;
        Deque<Long> ids = channels.get(key(entry.name, entry.url));
        // An update keeps the row id, and so whatever else is stored on that row. Only an insert
        // sets playlist_id.
        Long id = ids == null ? null : ids.poll();
        if (id != null)
            builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(provider.getChannelsUri(), id));
        else
            builder = ContentProviderOperation.newInsert(provider.getChannelsUri())
                    .withValue("playlist_id", playlist.getId());
        // number is the 1-based position of the entry in the playlist.
        builder.withValue("number", count)
                .withValue("name", entry.name)
                .withValue("url", entry.url)
                .withValue("duration", entry.duration)
                .withValue("tvg_id", entry.getAttribute("tvg-id"))
                .withValue("tvg_name", entry.getAttribute("tvg-name"))
                .withValue("logo", entry.getAttribute("tvg-logo"))
                .withValue("catchup", attribute(entry, "catchup"))
                .withValue("catchup_source", catchupSource != null || params == null ? catchupSource : params.getCatchupSource())
                .withValue("catchup_days", catchupDays);

        String group = entry.getAttribute("group-title");
        if (group == null || group.trim().isEmpty()) {
            builder.withValue("category_id", null);
        } else if (categories.containsKey(group.trim())) {
            long categoryId = categories.get(group.trim());
            usedCategories.add(categoryId);
            builder.withValue("category_id", categoryId);
        } else {
            // The category insert is added before the channel operation that refers to it, so the
            // back reference points at an earlier operation in the batch. For example, if 5
            // operations exist when "News" is first seen, its insert is at index 5, and every
            // "News" channel takes its category_id from the result of operation 5.
            Integer index = newCategories.get(group.trim());
            if (index == null) {
                index = operations.size();
                newCategories.put(group.trim(), index);
                operations.add(ContentProviderOperation.newInsert(provider.getCategoriesUri())
                        .withValue("playlist_id", playlist.getId())
                        .withValue("title", group.trim())
                        .build());
            }
            builder.withValueBackReference("category_id", index);
        }
        operations.add(builder.build());
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Adds the deletion of what the playlist no longer has and the playlist's new state. */
    public void flush() {
        // Ids still queued matched no entry in the playlist, so they are deleted. Clearing the
        // queues keeps a second flush from adding the same deletions again.
        for (Deque<Long> ids : channels.values()) {
            for (Long id : ids)
                operations.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(provider.getChannelsUri(), id)).build());
            ids.clear();
        }
        for (Long id : categories.values()) {
            if (!usedCategories.contains(id))
                operations.add(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(provider.getCategoriesUri(), id)).build());
        }
        categories.clear();
        // "url-tvg" is preferred whenever the key exists; otherwise "x-tvg-url" is used, or null.
        String tvgUrl = header.containsKey("url-tvg") ? header.get("url-tvg") : header.get("x-tvg-url");
        // withExpectedCount(1) makes the batch fail unless exactly one playlist row is updated,
        // and commit then reports that as an IOException.
        operations.add(ContentProviderOperation.newUpdate(provider.getPlaylistUri(playlist.getId()))
                .withValue("tvg_url", tvgUrl)
                .withValue("update_time", System.currentTimeMillis())
                .withExpectedCount(1)
                .build());
    }

    /** Applies the import in one transaction; on failure nothing of it is stored. */
    public void commit() throws IOException {
        try {
            resolver.applyBatch(ChannelsProvider.AUTHORITY, operations);
        } catch (Exception e) {
            throw new IOException("Can't store playlist " + playlist.getId(), e);
        } finally {
            // The list is emptied even on failure, so the same operations are never applied twice.
            operations.clear();
        }
    }

    public void rollback() {
        operations.clear();
    }

    /** reloaded is true when the playlist read has no channels, so the screen shows it as empty. */
    public PlaylistLoader.LoadResult getResult() {
        return new PlaylistLoader.LoadResult(playlist.getId(), count == 0, false);
    }
}
