/*
 * Runs PlaylistLoader under Robolectric against a temporary playlist file saved through
 * PlaylistStore, then inspects the channels table it fills. A shared callback stores whatever is
 * delivered, either error text or a LoadResult, and load polls the main looper until something
 * arrives. The tests cover a first import and a reload that keeps favorites, when a reload is
 * skipped or its failure hidden, a missing remote file, and that a broken stream or a failing
 * transaction leaves the database unchanged.
 */
package ru.bellevio.android.iptv.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import lib.core.io.playlist.PlaylistParser;
import lib.core.io.playlist.PlaylistParserTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.provider.PlaylistStore;
import ru.bellevio.android.iptv.common.ui.ChannelSink;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final ChannelsProvider provider = ChannelsProvider.getInstance();
    private File file;
    private Playlist playlist;
    /**
     * Holds either an error string or a LoadResult. It is reset to null before each load, so the
     * polling loop waits for the new delivery only.
     */
    private Object delivered;

    private final PlaylistLoader.Callback callback = new PlaylistLoader.Callback() {
        @Override
        public void onError(String error) {
            delivered = error;
        }

        @Override
        public void onLoaded(PlaylistLoader.LoadResult result) {
            delivered = result;
        }
    };

    @Before
    public void setUp() throws Exception {
        file = File.createTempFile("playlist", ".m3u");
        write(PlaylistParserTest.SAMPLE);
        playlist = save(file.getPath(), 1);
    }

    private Playlist save(String url, int slot) throws Exception {
        CompletableFuture<Playlist> saved = new CompletableFuture<>();
        // savePlaylist reports through a callback, and the future turns that into a blocking get
        // that returns the saved playlist.
        PlaylistStore.getInstance(app).savePlaylist(Playlist.builder().setUrl(url), slot, saved::complete);
        return saved.get();
    }

    private void write(String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Object load(boolean force) {
        PlaylistLoader loader = new PlaylistLoader(app, callback, playlist);
        loader.setForce(force);
        delivered = null;
        loader.startLoading();
        // Runs up to 500 rounds of 20 ms, about 10 s in all. Each round runs queued main-thread
        // work, so posted results can reach the callback, and then sleeps to give the background
        // work time. On timeout, null is returned.
        for (int i = 0; i < 500 && delivered == null; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return delivered;
    }

    private String channels() {
        StringBuilder s = new StringBuilder();
        // Builds one entry per channel of this playlist, as number, space, name, slash, category,
        // then " *" for a favorite and a semicolon, e.g. 1 Two/Movies *;.
        Cursor c = resolver.query(provider.getChannelsUri(), new String[]{"number", "name", "category", "favorite"},
                "playlist_id=?", new String[]{String.valueOf(playlist.getId())}, null);
        while (c.moveToNext())
            s.append(c.getInt(0)).append(' ').append(c.getString(1)).append('/').append(c.getString(2))
                    .append(c.getInt(3) == 1 ? " *" : "").append(';');
        c.close();
        return s.toString();
    }

    /**
     * An update time of 1 makes the last update look long past, so a load that is not forced
     * counts as due.
     */
    private void setUpdateTime(long time) {
        ContentValues values = new ContentValues();
        values.put("update_time", time);
        resolver.update(provider.getPlaylistUri(playlist.getId()), values, null, null);
    }

    @Test
    public void importsPlaylistAndKeepsUserDataOnReload() throws IOException {
        PlaylistLoader.LoadResult result = (PlaylistLoader.LoadResult) load(false);
        assertFalse(result.isReloaded());
        assertFalse(result.isRestored());
        // Numbers follow file order from 1, and the bare URL channel is named by its address and
        // has a null category. The header's url-tvg is stored on the playlist row.
        assertEquals("1 One TV, HD/News;2 Two/Movies;3 http://streams.example/three.ts/null;", channels());
        Cursor c = resolver.query(provider.getPlaylistUri(playlist.getId()), null, null, null, null);
        c.moveToFirst();
        assertEquals("http://epg.example/guide.xml", c.getString(c.getColumnIndex("tvg_url")));
        c.close();

        ContentValues favorite = new ContentValues();
        favorite.put("favorite", 1);
        // Two is starred, then a forced reload reads a file where Two comes first and Four is new.
        // Two keeps its star with number 1, the other old channels are dropped, and exactly two
        // category rows remain, Movies and Kids.
        resolver.update(provider.getChannelsUri(), favorite, "name=?", new String[]{"Two"});
        write("#EXTM3U\n#EXTINF:-1 group-title=\"Movies\",Two\nhttp://streams.example/two.m3u8\n"
                + "#EXTINF:-1 group-title=\"Kids\",Four\nhttp://streams.example/four.m3u8\n");
        load(true);
        assertEquals("1 Two/Movies *;2 Four/Kids;", channels());
        c = resolver.query(provider.getCategoriesUri(), new String[]{"title"}, null, null, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void reloadsOnlyWhenForcedDueOrEmpty() throws IOException {
        load(false);
        String loaded = channels();
        write("#EXTM3U\n#EXTINF:-1,Solo\nhttp://streams.example/solo\n");

        // Recently updated: the file is not read.
        load(false);
        assertEquals(loaded, channels());
        // Update interval passed: it is.
        setUpdateTime(1);
        load(false);
        assertEquals("1 Solo/null;", channels());

        // Forced: the failure is hidden behind the kept channels, with a notice.
        write("not a playlist");
        PlaylistLoader.LoadResult result = (PlaylistLoader.LoadResult) load(true);
        assertTrue(result.isRestored());
        // A due scheduled update fails quietly.
        setUpdateTime(1);
        result = (PlaylistLoader.LoadResult) load(false);
        assertFalse(result.isRestored());
        // Neither failure touched the stored channels, so Solo is still the only one.
        assertEquals("1 Solo/null;", channels());

        // Without channels the error is shown.
        resolver.delete(provider.getChannelsUri(), null, null);
        // A current update time would normally skip reading, but with no channels the file is read
        // anyway, and its failure reaches onError as text.
        setUpdateTime(System.currentTimeMillis());
        assertEquals("Failed to load channels:\nThe file is not a playlist of a known format", load(false));
    }

    @Test
    public void missingPlaylistIsNotFoundOnTheServer() throws Exception {
        // The error text must name the URL that could not be found.
        playlist = save("https://playlists.example/missing.m3u8", 2);
        assertEquals("Failed to load channels:\nFile not found on the server: https://playlists.example/missing.m3u8",
                load(false));
    }

    @Test
    public void failedImportLeavesDatabaseUnchanged() throws IOException, InterruptedException {
        load(false);
        String loaded = channels();
        // The stream gives one complete channel, then throws on the next read, like a dropped
        // connection. parseStream must pass the IOException on and leave the stored channels as
        // they were.
        InputStream broken = new SequenceInputStream(
                new ByteArrayInputStream("#EXTM3U\n#EXTINF:-1,New\nhttp://n.example/1\n".getBytes(StandardCharsets.UTF_8)),
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("connection reset");
                    }
                });
        try {
            new PlaylistLoader(app, callback, playlist).parseStream(new BufferedInputStream(broken));
            fail();
        } catch (IOException expected) {
        }
        assertEquals(loaded, channels());

        // A write that fails in the transaction undoes the writes before it.
        Playlist gone = Playlist.builder().setId(999).setUrl(file.getPath()).build();
        PlaylistImporter importer = new PlaylistImporter(app, gone, null);
        PlaylistParser.parse(new ByteArrayInputStream("#EXTINF:-1 group-title=\"Lost\",X\nhttp://x\n".getBytes(StandardCharsets.UTF_8)),
                ChannelSink.create(app), importer.getChannelHandler(), () -> false);
        importer.flush();
        try {
            importer.commit();
            fail();
        } catch (IOException expected) {
        }
        Cursor c = resolver.query(provider.getCategoriesUri(), null, "title=?", new String[]{"Lost"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
