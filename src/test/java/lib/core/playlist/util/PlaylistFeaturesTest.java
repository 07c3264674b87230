/*
 * Under Robolectric, inserts a playlist and its channels through ChannelsProvider and checks
 * PlaylistFeatures.hasOptions. The cases are a playlist with and without params, combined with a
 * channel whose catchup column is null or set.
 */
package lib.core.playlist.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;

import lib.iptv.core.playlist.PlaylistFormat;
import lib.iptv.core.playlist.PlaylistParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFeaturesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ChannelsProvider provider = ChannelsProvider.getInstance();

    /**
     * Inserts a channel row of the given playlist with the given catchup value. It returns a
     * ChannelInfo whose id is the new row's id, parsed from the URI that insert returns; the other
     * constructor arguments are fixed.
     */
    private ChannelInfo channel(long playlistId, String catchup) {
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("number", 1);
        values.put("name", "One");
        values.put("url", "http://s.example/1");
        values.put("catchup", catchup);
        long id = ContentUris.parseId(app.getContentResolver().insert(provider.getChannelsUri(), values));
        return new ChannelInfo(id, playlistId, "http://s.example/1", "One", 1, null, false, null,
                "http://s.example/1", null, null, null, null);
    }

    @Test
    public void catchupChannelOrPlaylistHasOptions() {
        ContentValues values = new ContentValues();
        values.put("url", "http://a.example/tv.m3u");
        // The playlist row is stored so the channels point at a real playlist. Both Playlist
        // objects share its id and URL and differ only in params.
        long playlistId = ContentUris.parseId(app.getContentResolver().insert(provider.getPlaylistsUri(), values));
        Playlist plain = Playlist.builder().setId(playlistId).setUrl("http://a.example/tv.m3u").build();
        // The params add a URL template and a count of 3 to the same playlist.
        Playlist archive = Playlist.builder().setId(playlistId).setUrl("http://a.example/tv.m3u")
                .setParams(new PlaylistParams(PlaylistFormat.AUTODETECT, "?utc={utc}", 3)).build();

        // A channel without catchup has options only under the playlist with params. A channel
        // with catchup set to shift has them even under the plain one.
        ChannelInfo live = channel(playlistId, null);
        assertFalse(PlaylistFeatures.hasOptions(plain, live));
        assertTrue(PlaylistFeatures.hasOptions(archive, live));
        assertTrue(PlaylistFeatures.hasOptions(plain, channel(playlistId, "shift")));
    }
}
