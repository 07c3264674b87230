package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.loader.PlaylistLoader;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.playback.UrlSchemes;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.provider.PlaylistStore;
import ru.bellevio.android.iptv.common.service.http.HttpServerService;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * The playback service as the app runs it. Robolectric is the host (it starts the services), its
 * ShadowMediaPlayer the device's decoder, which here reads the stream over the network, and the
 * stub server serves the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    static final String STREAM = "http://playlists.example:8080/media/test.ts?channel=news24";

    private Application app;
    private PlaybackService service;

    /** The decoder opens what the stub server serves and fails on anything else. */
    static void useNetworkDecoder() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                HttpURLConnection connection = (HttpURLConnection) new URL((String) field.get(source)).openConnection();
                return connection.getResponseCode() == 200 ? new ShadowMediaPlayer.MediaInfo(60_000, 0) : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    static StreamItem item(String name, String url) {
        ChannelInfo channel = new ChannelInfo(1, 1, "key1", name, 1, "News", false, null, url, "news24", null,
                null, new PlayerSettings(PlayerSettings.CodecMode.AUTO, PlayerSettings.CodecMode.AUTO,
                PlayerSettings.AspectRatio.BEST_FIT, 100, -1, -1));
        return new StreamItem(Uri.parse(url), channel);
    }

    /** Runs the host's part (main looper, started services) until the condition holds. */
    static void runHost(Application app, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (HttpServerService.class.getName().equals(started.getComponent().getClassName()))
                    Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        useNetworkDecoder();
        service = Robolectric.setupService(PlaybackService.class);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    @Test
    public void streamPlaysThroughLocalHttpServiceWithNotification() throws Exception {
        service.play(item("News 24", STREAM), true, null);
        runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PLAYING
                && shadowOf(service).getLastForegroundNotification() != null);

        Uri local = service.getCurrentItem().getUri();
        assertEquals("127.0.0.1", local.getHost());
        try (InputStream in = new URL(local.toString()).openStream()) {
            assertEquals(Files.size(Paths.get("stubs/server/files/media/test.ts")), in.readAllBytes().length);
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("News 24"));
        assertEquals(4, notification.actions.length);

        service.onStartCommand(new Intent(PlaybackService.Command.PAUSE.name()), 0, 2);
        runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PAUSED);
    }

    @Test
    public void localAddressServesPathsBesideTheSourceAndRefusesUnknownOnes() throws Exception {
        service.play(item("News 24", STREAM), true, null);
        runHost(app, () -> "127.0.0.1".equals(service.getCurrentItem().getUri().getHost()));
        Uri local = service.getCurrentItem().getUri();
        // A playlist's segment address is relative to the source's.
        URL beside = new URL(local.toString().replace("test.ts", "../logos/news24.png"));
        try (InputStream in = beside.openStream()) {
            assertEquals(Files.size(Paths.get("stubs/server/files/logos/news24.png")), in.readAllBytes().length);
        }
        URL unknown = new URL("http://127.0.0.1:" + local.getPort() + "/0/test.ts");
        assertEquals(404, ((HttpURLConnection) unknown.openConnection()).getResponseCode());
    }

    @Test
    public void volumeStepsChangeTheSystemVolume() throws Exception {
        service.play(item("News 24", STREAM), true, null);
        runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PLAYING);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        service.getPlayer().volumeDown();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        service.getPlayer().volumeUp();
        service.getPlayer().volumeUp();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Imports the stub server's playlist as the app does and gives its first channel. */
    private StreamItem firstImportedChannel() throws Exception {
        CompletableFuture<Playlist> saved = new CompletableFuture<>();
        PlaylistStore.getInstance(app).savePlaylist(
                Playlist.builder().setUrl(new File("stubs/server/files/tv.m3u8").getAbsolutePath()), 1, saved::complete);
        Object[] loaded = new Object[1];
        new PlaylistLoader(app, new PlaylistLoader.Callback() {
            public void onError(String error) { loaded[0] = error; }
            public void onLoaded(PlaylistLoader.LoadResult result) { loaded[0] = result; }
        }, saved.get()).startLoading();
        runHost(app, () -> loaded[0] instanceof PlaylistLoader.LoadResult);
        try (Cursor c = app.getContentResolver().query(ChannelsProvider.getInstance().getChannelsUri(), null,
                "playlist_id = ? AND number = 1", new String[] { String.valueOf(saved.get().getId()) }, null)) {
            c.moveToFirst();
            ChannelInfo channel = AdapterSource.createChannelInfo(c, "News", false);
            return UrlSchemes.resolve(new StreamItem(Uri.parse(channel.getUrl()), channel));
        }
    }

    @Test
    public void notificationNextAndPreviousPlayTheNeighbouringChannels() throws Exception {
        service.play(firstImportedChannel(), true, null);
        String[][] steps = { {"3", "World Report"}, {"0", "News 24"}, {"0", "Kids Club"} };
        for (String[] step : steps) {
            runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PLAYING);
            Notification notification = shadowOf(service).getLastForegroundNotification();
            Intent command = shadowOf(notification.actions[Integer.parseInt(step[0])].actionIntent).getSavedIntent();
            service.onStartCommand(command, 0, 2);
            runHost(app, () -> service.getPlayer().getState() == BasePlayerEngine.State.PLAYING
                    && step[1].equals(service.getCurrentItem().getChannel().getName()));
        }
    }
}
