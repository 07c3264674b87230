package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;

/**
 * Channel adapter whose rows show the programme on air, read once per channel and cursor.
 */
public abstract class TileSource extends AdapterSource {

    private final Context context;
    /**
     * Guides keyed by EPG channel id. Emptied on every cursor swap, so a new cursor never gets
     * guides read for the old one.
     */
    private final Map<String, EpgInfo> epg = new HashMap<>();

    public TileSource(Context context, boolean showTitles, boolean compact, ChannelGroup channelGroup,
                      boolean openFirstChannel) {
        super(context, showTitles, channelGroup);
        this.context = context;
    }

    @Override
    public void swapCursor(Cursor newCursor) {
        epg.clear();
        super.swapCursor(newCursor);
    }

    /**
     * The guide of the channel at the cursor position, or null when it has none.
     */
    @Nullable
    public EpgInfo getEpg(int cursorPosition) {
        Cursor c = getCursor();
        if (c == null || !c.moveToPosition(cursorPosition)) {
            return null;
        }
        String epgId = getEpgChannelId(c);
        if (epgId == null) {
            return null;
        }
        // Channels sharing an EPG id share one load. A load that returned null is read again on
        // the next call, since get cannot tell it from a miss.
        EpgInfo info = epg.get(epgId);
        if (info == null) {
            info = EpgInfo.load(context, c.getLong(c.getColumnIndexOrThrow("playlist_id")), epgId);
            epg.put(epgId, info);
        }
        return info;
    }

    /**
     * The channel at the cursor's row.
     */
    public static ChannelInfo getChannel(Cursor c) {
        // A cursor without a category column gives a channel with no category.
        int category = c.getColumnIndex("category");
        return createChannelInfo(c, category == -1 ? null : c.getString(category), false);
    }
}
