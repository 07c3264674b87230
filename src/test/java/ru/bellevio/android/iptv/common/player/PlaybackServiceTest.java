/*
 * Tests the playback service's local HTTP address and its notification, and holds two helpers that
 * the other player tests share. useNetworkDecoder installs a ShadowMediaPlayer media-info provider
 * that asks the server about each data source. runHost takes the host's part in a bounded loop: it
 * idles the main looper, creates and starts every HttpServerService that was requested, and sleeps
 * between rounds. Tests poll their conditions through runHost, so a condition that never holds
 * fails with an assertion once the loop gives up.
 */
package ru.bellevio.android.iptv.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import ru.bellevio.android.iptv.common.service.http.HttpServerService;

/**
 * The playback service as the app runs it, from a channel tapped on the app's start. Robolectric
 * is the host (it starts the services), its ShadowMediaPlayer the device's decoder, which here
 * reads the stream over the network, and the stub server serves the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private Application app;
    private PlaybackService service;

    /** The decoder opens what the stub server serves, as long as an archive, and fails on anything else. */
    public static void useNetworkDecoder() {
        // The provider is static on ShadowMediaPlayer, so it applies to every MediaPlayer until it
        // is replaced, and each test class installs it again in setUp.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // DataSource keeps the address in its private dataSource field. Reading that field
                // by reflection gives the URL the app passed to setDataSource.
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                HttpURLConnection connection = (HttpURLConnection) new URL((String) field.get(source)).openConnection();
                // A 200 answer becomes media with a duration of Integer.MAX_VALUE ms (about 24.8
                // days) and no preparation delay, which is long enough for the archive tests to
                // seek past one day. Any other status gives null.
                return connection.getResponseCode() == 200 ? new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0) : null;
            } catch (Exception e) {
                // A source that is not a URL string, or one that cannot be opened, also gives
                // null.
                return null;
            }
        });
    }

    /** Runs the host's part (main looper, started services) until the condition holds. */
    public static void runHost(Application app, BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 250 rounds of 20 ms sleep each, about five seconds plus the work
        // done in them. The condition is checked before each round, so a condition that already
        // holds runs no round at all.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service start queued since the last round. Only HttpServerService
            // starts are created and started, with start id 1, and all other starts are discarded.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (HttpServerService.class.getName().equals(started.getComponent().getClassName()))
                    Robolectric.buildService(HttpServerService.class, started).create().startCommand(0, 1);
            }
            // The real sleep gives other threads, such as the server and the network reads, time
            // to progress, which idling the looper does not do.
            Thread.sleep(20);
        }
        // Fails the test when the loop stops on its round limit with the condition still false.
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
    public void localAddressServesTheStreamAndPathsBesideItAndRefusesUnknownOnes() throws Exception {
        // Row 0 of the all-channels page plays, so the current item's URI is the service's local
        // address for that stream.
        PlayerTest.play(app, service, 0);
        Uri local = service.getCurrentItem().getUri();
        try (InputStream in = new URL(local.toString()).openStream()) {
            // File sizes are read from paths relative to the test's working directory, and the
            // whole body read from the local address must have the same length as the file.
            assertEquals(Files.size(Paths.get("stubs/server/files/media/test.ts")), in.readAllBytes().length);
        }
        // A playlist's segment address is relative to the source's.
        try (InputStream in = new URL(local.toString().replace("test.ts", "../logos/news24.png")).openStream()) {
            assertEquals(Files.size(Paths.get("stubs/server/files/logos/news24.png")), in.readAllBytes().length);
        }
        // On the same port, a path with "/0/" before the file name is answered with 404.
        URL unknown = new URL("http://127.0.0.1:" + local.getPort() + "/0/test.ts");
        assertEquals(404, ((HttpURLConnection) unknown.openConnection()).getResponseCode());
    }

    @Test
    public void notificationShowsTheChannelAndItsNextAndPreviousPlayTheNeighbours() throws Exception {
        VideoActivity activity = PlayerTest.play(app, service, 0).get();
        // Each step pairs a notification action index with the channel expected after it. From
        // News 24, action 3 gives World Report, action 0 returns to News 24, and action 0 again
        // reaches Retro Kids.
        String[][] steps = { {"3", "World Report"}, {"0", "News 24"}, {"0", "Retro Kids"} };
        for (String[] step : steps) {
            // The notification names the channel that plays.
            runHost(app, () -> {
                Notification shown = shadowOf(service).getLastForegroundNotification();
                return shown != null && shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                        .contains(service.getCurrentItem().getChannel().getName());
            });
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(4, notification.actions.length);
            // The intent saved behind the action's PendingIntent goes straight to the service with
            // start id 2, as the system would deliver it on a tap.
            Intent command = shadowOf(notification.actions[Integer.parseInt(step[0])].actionIntent).getSavedIntent();
            service.onStartCommand(command, 0, 2);
            PlayerTest.playing(app, service, activity);
            assertEquals(step[1], service.getCurrentItem().getChannel().getName());
        }
    }
}
