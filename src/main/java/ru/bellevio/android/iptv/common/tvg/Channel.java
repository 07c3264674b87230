package ru.bellevio.android.iptv.common.tvg;

import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;

/**
 * A channel whose schedule is loaded: the player's view of it, its playlist (the guide source)
 * and its id in the guide.
 */
public class Channel {

    private final ChannelInfo item;
    private final long sourceId;
    private final String epgId;

    /**
     * A plain holder; all three values are fixed when it is made.
     */
    public Channel(ChannelInfo item, long sourceId, String epgId) {
        this.item = item;
        this.sourceId = sourceId;
        this.epgId = epgId;
    }

    public ChannelInfo getItem() {
        return item;
    }

    public long getSourceId() {
        return sourceId;
    }

    public String getEpgId() {
        return epgId;
    }
}
