/*
 * Checks that CategoryRepository writes a channel's setting, flag and icon to the channels
 * provider, and that clearing custom icons nulls the icon column and deletes the file. Before each
 * test a playlist is saved and two channels are inserted through the content resolver. The
 * assertions read single columns back by channel name.
 */
package ru.bellevio.android.iptv.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.bellevio.android.iptv.common.loader.Playlist;

@RunWith(RobolectricTestRunner.class)
public class CategoryRepositoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final ChannelsProvider provider = ChannelsProvider.getInstance();
    private CategoryRepository repository;

    /**
     * Takes column and value pairs in alternating order and stores every value as a string. An odd
     * count fails on the missing value. Returns the new row's id, parsed from the URI the insert
     * gives back.
     */
    private long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return ContentUris.parseId(resolver.insert(uri, values));
    }

    /**
     * Reads one column of the first matching row. It returns the literal "none" when no row
     * matches, so a missing row differs from a null column. The cursor is closed in finally even
     * if the read throws.
     */
    private String value(Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[]{column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : "none";
        } finally {
            c.close();
        }
    }

    @Before
    public void setUp() {
        repository = new CategoryRepository(app);
        // The saved playlist's id becomes the parent of both channels below.
        long playlistId = PlaylistStore.getInstance(app).save(Playlist.builder().setUrl("http://a.example/tv.m3u"), 1).getId();
        insert(provider.getChannelsUri(), "playlist_id", playlistId, "number", 1, "name", "One", "url", "http://s.example/1");
        insert(provider.getChannelsUri(), "playlist_id", playlistId, "number", 2, "name", "Two", "url", "http://s.example/2");
    }

    @Test
    public void writesChannelSettingsAndIcons() throws Exception {
        // The setting is keyed by stream URL, the flag by name and URL, and the icon by name only.
        repository.updateChannelSetting("http://s.example/1", "scale", 150);
        repository.setChannelFlag("Two", "http://s.example/2", true);
        File icon = File.createTempFile("icon", ".png");
        repository.updateIcon("One", Uri.fromFile(icon));

        assertEquals("150", value(provider.getChannelsUri(), "scale", "name=?", "One"));
        // A flag set to true reads back as "1" in the vlc column.
        assertEquals("1", value(provider.getChannelsUri(), "vlc", "name=?", "Two"));
        assertEquals(Uri.fromFile(icon).toString(), value(provider.getChannelsUri(), "icon", "name=?", "One"));

        repository.clearCustomIcons();
        // Null here means the row exists with an empty icon, not that the lookup failed, which
        // would give "none".
        assertNull(value(provider.getChannelsUri(), "icon", "name=?", "One"));
        assertFalse(icon.exists());
    }
}
