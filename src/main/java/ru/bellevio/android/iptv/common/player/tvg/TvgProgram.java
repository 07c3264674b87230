package ru.bellevio.android.iptv.common.player.tvg;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import epg.core.data.model.Program;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.bellevio.android.iptv.common.tvg.TvgPosition;

/**
 * The guide of the channel that plays, with the catch-up played when the stream is an archive
 * one. Observers get the programme on air when playback started.
 */
public class TvgProgram {

    private final StreamItem playItem;
    private final EpgInfo epg;
    private final CatchupInfo catchupInfo;
    /**
     * Holds the programme at playback start, set once in the constructor.
     */
    private final MutableLiveData<Object> program = new MutableLiveData<>();

    public TvgProgram(StreamItem playItem, EpgInfo epg, @Nullable CatchupInfo catchupInfo) {
        this.playItem = playItem;
        this.epg = epg;
        this.catchupInfo = catchupInfo;
        // postValue lets the constructor run off the main thread, as load does; observers see the
        // value only after the main thread delivers it.
        program.postValue(getPositionAt(catchupInfo != null ? catchupInfo.getPlaybackStart()
                : System.currentTimeMillis()).getProgram());
    }

    /** Reads the channel's whole guide; call it off the UI thread. */
    public static TvgProgram load(Context context, StreamItem playItem, @Nullable CatchupInfo catchupInfo) {
        ChannelInfo channel = playItem.getChannel();
        return new TvgProgram(playItem, EpgInfo.load(context, channel.getPlaylistId(), channel.getEpgId(), 0),
                catchupInfo);
    }

    @Nullable
    public CatchupInfo getCatchupInfo() {
        return catchupInfo;
    }

    public StreamItem getPlayItem() {
        return playItem;
    }

    public TvgPosition getPositionAt(long time) {
        // updateTime moves the guide's shared position, so the move and the read must happen under
        // one lock.
        synchronized (epg) {
            epg.updateTime(time);
            return new TvgPosition(epg.getCurrentProgramme(), time);
        }
    }

    /**
     * The channel's live stream, which replaces a failed archive one.
     */
    public StreamItem getStreamItem(boolean casting) {
        ChannelInfo channel = playItem.getChannel();
        // Without catch-up the played item is already the live one and is returned itself.
        return catchupInfo == null ? playItem : new StreamItem(Uri.parse(channel.getUrl()), channel);
    }

    public void addObserver(Observer<Object> observer) {
        // observeForever has no lifecycle: every observer added must be removed with
        // removeObserver. A new observer also gets a value already set.
        program.observeForever(observer);
    }

    public void removeObserver(Observer<Object> observer) {
        program.removeObserver(observer);
    }
}
