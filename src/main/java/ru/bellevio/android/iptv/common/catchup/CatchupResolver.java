package ru.bellevio.android.iptv.common.catchup;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.media.MediaParameters;
import epg.core.data.model.Program;
import lib.iptv.core.playlist.PlaylistParams;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlayerStartParams;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * Works out the archive (catch-up) stream of a programme from the channel's catch-up attributes
 * (catchup, catchup-source, catchup-days), or else the playlist's catch-up source and days:
 * "shift" adds utc and lutc to the stream address, "append" adds the source to it, and "default"
 * (any other mode) takes the source as the whole address. The source's {utc}/${start},
 * {utcend}/${end}, {lutc}/${now}/${timestamp} and {duration}/${duration} get the programme's times
 * in seconds.
 */
public class CatchupResolver {

    /**
     * Null when neither the channel nor the playlist offers catch-up.
     */
    @Nullable
    public static CatchupInfo resolve(Playlist playlist, ChannelInfo channel, long programStart, long now,
                                      Program program) {
        String mode = null;
        String source = null;
        int days = 0;
        ChannelsProvider provider = ChannelsProvider.getInstance();
        // At most one row, selected by the channel's own id.
        Cursor c = provider.query(provider.getChannelsUri(), new String[]{"catchup", "catchup_source", "catchup_days"},
                "_id=?", new String[]{String.valueOf(channel.getId())}, null);
        // Without a row, mode and source stay null and days 0, so only the playlist's values
        // apply.
        if (c.moveToFirst()) {
            mode = c.getString(0);
            source = c.getString(1);
            days = c.getInt(2);
        }
        c.close();
        PlaylistParams params = playlist.getParams();
        // Channel values win; the playlist's fill only an empty source or days of 0 or less.
        if (TextUtils.isEmpty(source) && params != null)
            source = params.getCatchupSource();
        if (days <= 0 && params != null)
            days = params.getDays();
        // A mode with no source still resolves, by falling into the shift branch below.
        if (TextUtils.isEmpty(mode) && TextUtils.isEmpty(source))
            return null;

        String url = channel.getUrl();
        String archive;
        // An empty source forces shift whatever the mode, since append and default need a source.
        boolean timeShift = "shift".equals(mode) || "timeshift".equals(mode) || TextUtils.isEmpty(source);
        if (timeShift) {
            // An address without "?" gets "?utc=...", one that already has a query gets
            // "&utc=...".
            archive = url + (url.contains("?") ? "&" : "?") + "utc={utc}&lutc={lutc}";
        } else if ("append".equals(mode)) {
            archive = url + source;
        } else {
            archive = source;
        }
        // Times are milliseconds, the placeholders take seconds: start 3 600 000 and end 7 200 000
        // give utc 3600, utcend 7200, duration 3600.
        String start = String.valueOf(programStart / 1000);
        String end = String.valueOf(program.getEndTime() / 1000);
        String time = String.valueOf(now / 1000);
        String duration = String.valueOf((program.getEndTime() - programStart) / 1000);
        archive = archive.replace("{utc}", start).replace("${start}", start)
                .replace("{utcend}", end).replace("${end}", end)
                .replace("{lutc}", time).replace("${now}", time).replace("${timestamp}", time)
                .replace("{duration}", duration).replace("${duration}", duration);
        // Only shift addresses get MediaParameters, holding the programme start.
        return new CatchupInfo(program, days, programStart, Uri.parse(archive),
                timeShift ? new MediaParameters(programStart) : null);
    }

    /**
     * Whether the service plays a programme from the archive: the programme playing has a
     * catch-up.
     */
    public static boolean isArchive(PlaybackService service) {
        // Reads the app-wide current programme, not the service's own state; the service only has
        // to be non-null.
        Object program = AppContainer.getInstance().getCurrentProgram().getValue();
        return service != null && program instanceof TvgProgram && ((TvgProgram) program).getCatchupInfo() != null;
    }

    /**
     * The address the engine opens. A catch-up item already carries its archive address (resolved
     * when it was chosen), so it is opened as it is, cast or not.
     */
    public static StreamItem resolve(StreamItem item, PlayerStartParams startParams, boolean casting) {
        return item;
    }

    /**
     * Hands a new playlist's reading parameters to the playlist screen.
     */
    public static void putPlaylistParams(Intent intent, PlaylistParams params) {
        intent.putExtra("playlist_params", params);
    }
}
