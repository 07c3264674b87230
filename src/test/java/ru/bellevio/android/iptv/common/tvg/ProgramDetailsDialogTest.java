package ru.bellevio.android.iptv.common.tvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContentResolver;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import free.shams.tv.R;
import lib.iptv.core.playlist.PlaylistFormat;
import lib.iptv.core.playlist.PlaylistParams;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgramDetailsDialogTest {

    public static class Host extends AppCompatActivity implements ProgramDetailsDialog.OnProgramPlayListener {
        StreamItem played;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onPlayRequested(StreamItem streamItem) {
            played = streamItem;
        }
    }

    private long now;
    private ChannelInfo shift;
    private ChannelInfo live;

    private ChannelInfo channel(long playlistId, String catchup, int days) {
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("number", 1);
        values.put("name", "News");
        values.put("url", "http://playlists.example:8080/media/test.ts?channel=news");
        values.put("catchup", catchup);
        values.put("catchup_days", days);
        long id = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ChannelsProvider.getInstance().getChannelsUri(), values).getLastPathSegment());
        return new ChannelInfo(id, playlistId, "news", "News", 1, null, false, null,
                values.getAsString("url"), "news", null, null, new PlayerSettings(
                PlayerSettings.CodecMode.AUTO, PlayerSettings.CodecMode.AUTO, PlayerSettings.AspectRatio.BEST_FIT,
                100, -1, -1));
    }

    @Before
    public void setUp() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", "tv");
        values.put("url", "https://playlists.example/tv.m3u8");
        long playlistId = Long.parseLong(resolver.insert(ChannelsProvider.getInstance().getPlaylistsUri(), values)
                .getLastPathSegment());
        AppContainer.getInstance().setPlaylist(Playlist.builder().setId(playlistId)
                .setUrl("https://playlists.example/tv.m3u8")
                .setParams(new PlaylistParams(PlaylistFormat.AUTODETECT, null, -1)).build());
        shift = channel(playlistId, "shift", 3);
        live = channel(playlistId, null, 0);
        now = System.currentTimeMillis();
    }

    private Host show(ChannelInfo channel, long start, long end) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ProgramDetailsDialog.newInstance(channel, new ProgramDetails("Headlines", "Top stories", "The news.",
                start, end, 7, null, Arrays.asList("News", "Talk")))
                .show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static View find(Host host, int id) {
        ProgramDetailsDialog dialog = (ProgramDetailsDialog) host.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog.requireView().findViewById(id);
    }

    @Test
    public void startedProgrammeWithinArchivePlaysItsArchiveStream() {
        long start = now - DateUtils.HOUR_IN_MILLIS;
        Host host = show(shift, start, now - 1000);
        assertEquals("Top stories", ((TextView) find(host, R.id.subtitle)).getText().toString());
        assertEquals("The news.", ((TextView) find(host, R.id.description)).getText().toString());
        View play = find(host, R.id.schedule_play);
        assertEquals(View.VISIBLE, play.getVisibility());

        play.performClick();
        String uri = host.played.getUri().toString();
        assertTrue(uri, uri.startsWith(shift.getUrl() + "&utc=" + start / 1000 + "&lutc="));
        assertEquals(shift.getId(), host.played.getChannel().getId());
        assertEquals(start, host.played.getMediaParameters().getStartTime());
        // The player's catch-up progress follows the programme now playing.
        TvgProgram playing = (TvgProgram) AppContainer.getInstance().getCurrentProgram().getValue();
        assertEquals(start, playing.getCatchupInfo().getPlaybackStart());
        assertEquals(host.played, playing.getPlayItem());
    }

    @Test
    public void noPlayBeforeStartPastArchiveOrWithoutCatchup() {
        assertEquals(View.GONE, find(show(shift, now + 60000, now + 120000), R.id.schedule_play).getVisibility());
        long old = now - 4 * DateUtils.DAY_IN_MILLIS;
        assertEquals(View.GONE, find(show(shift, old, old + 60000), R.id.schedule_play).getVisibility());
        assertEquals(View.GONE, find(show(live, now - 60000, now + 60000), R.id.schedule_play).getVisibility());
    }
}
