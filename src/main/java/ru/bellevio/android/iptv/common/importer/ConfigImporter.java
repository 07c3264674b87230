/*
 * Merges a parsed ConfigModel into the provider in a fixed order: playlists, categories, channels,
 * then favorites. The order matters because each pass fills a map from the configuration's own _id
 * to the provider's row id, and later passes read that map to translate playlist_id and
 * category_id. Every playlist, category and channel row adds one to a count, and each favorite
 * adds the number of channels it marks.
 */
package ru.bellevio.android.iptv.common.importer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.core.io.config.ConfigModel;

import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * Writes an imported configuration into the provider. Playlists are matched by url, categories by
 * playlist and title, channels by playlist, url and name: a match is updated with the imported
 * settings, the rest is added. Import flags place the imported channels' manual order: 0 keeps
 * it (merge), 1 puts them before the channels already there, 2 after them.
 */
public class ConfigImporter {

    /**
     * Row ids, which the provider gives anew, and the columns that its views add.
     */
    private static final List<String> PLAYLIST_SKIPPED = Arrays.asList("_id");
    private static final List<String> CATEGORY_SKIPPED = Arrays.asList("_id", "channel_count");
    private static final List<String> CHANNEL_SKIPPED = Arrays.asList("_id", "category", "parental_control");

    private final ContentResolver resolver;
    private final ChannelsProvider provider = ChannelsProvider.getInstance();
    private final long playlistId;
    /**
     * Keyed by the configuration's _id strings. They are filled while playlists and categories are
     * imported and read for playlist_id and category_id.
     */
    private final Map<String, Long> playlistIds = new HashMap<>();
    private final Map<String, Long> categoryIds = new HashMap<>();
    /**
     * Caches each playlist's shift so every imported channel of it moves by the same amount, even
     * after the first rows written have changed the table's MIN and MAX.
     */
    private final Map<Long, Integer> orderOffsets = new HashMap<>();

    /**
     * Rows of a playlist that the configuration does not hold go to the playlist of this id.
     */
    public ConfigImporter(Context context, long playlistId) {
        this.resolver = context.getContentResolver();
        this.playlistId = playlistId;
    }

    /**
     * Returns false when the configuration held nothing to import.
     */
    public boolean importConfig(ConfigModel model, int importFlags) {
        int count = 0;
        for (Map<String, String> row : model.getPlaylists()) {
            // A playlist found by url is reused as it is, without an update. A row with no url is
            // always added, since find gives null for a null argument.
            Long id = find(provider.getPlaylistsUri(), "url=?", row.get("url"));
            if (id == null) {
                ContentValues values = values(row, PLAYLIST_SKIPPED);
                // When another playlist already holds this slot, the slot value is dropped from
                // the insert.
                if (find(provider.getPlaylistsUri(), "slot=?", row.get("slot")) != null) {
                    values.remove("slot");
                }
                id = ContentUris.parseId(resolver.insert(provider.getPlaylistsUri(), values));
            }
            playlistIds.put(row.get("_id"), id);
            count++;
        }
        for (Map<String, String> row : model.getCategories()) {
            String pid = String.valueOf(playlistId(row));
            ContentValues values = values(row, CATEGORY_SKIPPED);
            values.put("playlist_id", pid);
            // Unlike a playlist, a matched category is updated with the imported values. A row
            // with no title is always inserted.
            Long id = find(provider.getCategoriesUri(), "playlist_id=? AND title=?", pid, row.get("title"));
            if (id == null) {
                id = ContentUris.parseId(resolver.insert(provider.getCategoriesUri(), values));
            } else {
                resolver.update(ContentUris.withAppendedId(provider.getCategoriesUri(), id), values, null, null);
            }
            categoryIds.put(row.get("_id"), id);
            count++;
        }
        for (Map<String, String> row : model.getChannels()) {
            long pid = playlistId(row);
            ContentValues values = values(row, CHANNEL_SKIPPED);
            values.put("playlist_id", pid);
            // A category_id missing from the configuration maps to null, which leaves the channel
            // without a category.
            values.put("category_id", categoryIds.get(row.get("category_id")));
            // Flag 0 keeps the imported sort_order as it is, and rows without sort_order are never
            // shifted.
            if (importFlags != 0 && values.containsKey("sort_order")) {
                values.put("sort_order", values.getAsInteger("sort_order")
                        + orderOffset(pid, importFlags, model.getChannels()));
            }
            String[] key = {String.valueOf(pid), row.get("url"), row.get("name")};
            // Updates first and inserts only when no row matched, so every existing channel with
            // the same playlist, url and name is overwritten.
            if (resolver.update(provider.getChannelsUri(), values, "playlist_id=? AND url=? AND name=?", key) == 0) {
                resolver.insert(provider.getChannelsUri(), values);
            }
            count++;
        }
        ContentValues favorite = new ContentValues();
        favorite.put("favorite", 1);
        for (Map<String, String> row : model.getFavorites()) {
            // Favorites only mark channels that exist after the channel pass. A favorite with no
            // match adds nothing to count.
            count += resolver.update(provider.getChannelsUri(), favorite, "playlist_id=? AND url=? AND name=?",
                    new String[]{String.valueOf(playlistId(row)), row.get("url"), row.get("name")});
        }
        return count > 0;
    }

    private long playlistId(Map<String, String> row) {
        Long id = playlistIds.get(row.get("playlist_id"));
        return id != null ? id : playlistId;
    }

    /**
     * The shift that puts the imported order before (flag 1) or after (flag 2) the order the
     * playlist had before the import; worked out once per playlist.
     */
    private int orderOffset(long pid, int importFlags, List<Map<String, String>> channels) {
        Integer offset = orderOffsets.get(pid);
        if (offset == null) {
            offset = 0;
            Cursor cursor = resolver.query(provider.getChannelsUri(),
                    new String[]{"MIN(sort_order)", "MAX(sort_order)", "COUNT(*)"},
                    "playlist_id=?", new String[]{String.valueOf(pid)}, null);
            if (cursor != null) {
                // An empty playlist keeps offset 0, since there is nothing to stay before or
                // after.
                if (cursor.moveToFirst() && cursor.getInt(2) > 0) {
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    for (Map<String, String> row : channels) {
                        if (row.get("sort_order") != null && playlistId(row) == pid) {
                            min = Math.min(min, Integer.parseInt(row.get("sort_order")));
                            max = Math.max(max, Integer.parseInt(row.get("sort_order")));
                        }
                    }
                    // Example: the playlist holds orders 10 to 50 and the import holds 1 to 5.
                    // Flag 1 gives 10 - 5 - 1 = 4, which moves the imported rows to 5..9, just
                    // before 10. Flag 2 gives 50 - 1 + 1 = 50, which moves them to 51..55, just
                    // after 50.
                    offset = importFlags == 1 ? cursor.getInt(0) - max - 1 : cursor.getInt(1) - min + 1;
                }
                cursor.close();
            }
            orderOffsets.put(pid, offset);
        }
        return offset;
    }

    private Long find(Uri uri, String selection, String... args) {
        // Returning null for any null argument makes the caller add the row instead of looking it
        // up.
        if (Arrays.asList(args).contains(null)) {
            return null;
        }
        Cursor cursor = resolver.query(uri, new String[]{"_id"}, selection, args, null);
        Long id = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Copies every kept column as a string and leaves conversion to the provider. getAsInteger
     * later reads sort_order back from that string.
     */
    private static ContentValues values(Map<String, String> row, List<String> skipped) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> column : row.entrySet()) {
            if (!skipped.contains(column.getKey())) {
                values.put(column.getKey(), column.getValue());
            }
        }
        return values;
    }
}
