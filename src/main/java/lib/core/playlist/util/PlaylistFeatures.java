package lib.core.playlist.util;

import android.database.Cursor;
import android.text.TextUtils;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * What a playlist offers beyond live streams.
 */
public class PlaylistFeatures {

    /**
     * True when the channel can be played from the archive (catch-up): the channel or the
     * playlist gives a catch-up mode or source.
     */
    public static boolean hasOptions(Playlist playlist, ChannelInfo channel) {
        if (playlist == null || channel == null)
            return false;
        // A playlist-wide catch-up source enables every channel without a query.
        if (playlist.getParams() != null && !TextUtils.isEmpty(playlist.getParams().getCatchupSource()))
            return true;
        ChannelsProvider provider = ChannelsProvider.getInstance();
        Cursor c = provider.query(provider.getChannelsUri(), new String[]{"catchup", "catchup_source"},
                "_id=?", new String[]{String.valueOf(channel.getId())}, null);
        try {
            // Either column is enough. A channel missing from the table gives false.
            return c.moveToFirst() && !(TextUtils.isEmpty(c.getString(0)) && TextUtils.isEmpty(c.getString(1)));
        } finally {
            c.close();
        }
    }
}
