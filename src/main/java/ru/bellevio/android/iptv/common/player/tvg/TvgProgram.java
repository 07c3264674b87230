package ru.bellevio.android.iptv.common.player.tvg;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;

import epg.core.data.model.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.tvg.TvgPosition;
import ru.bellevio.android.iptv.common.tvg.TvgUpdater;

/**
 * The guide of the channel that plays: its programmes, the item played (live or from the
 * archive), and the programme on air, which observers follow.
 */
public class TvgProgram {

    private static final long MINUTE_MS = 60_000;
    private static final long ARCHIVE_MS = 14 * 24 * 60 * MINUTE_MS;

    private final StreamItem playItem;
    private final CatchupInfo catchupInfo;
    private final List<Program> programs;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::notifyObservers;

    public TvgProgram(StreamItem playItem, CatchupInfo catchupInfo, List<Program> programs) {
        this.playItem = playItem;
        this.catchupInfo = catchupInfo;
        this.programs = programs;
    }

    /**
     * The guide of the item's channel: programmes from two weeks back (the archive) on.
     */
    public static TvgProgram load(Context context, StreamItem item, CatchupInfo catchupInfo) {
        ChannelInfo channel = item.getChannel();
        List<Program> programs = new ArrayList<>();
        if (channel.getEpgId() != null) {
            try (Cursor c = TvgUpdater.queryProgrammes(context, channel.getPlaylistId(), channel.getEpgId(),
                    System.currentTimeMillis() - ARCHIVE_MS)) {
                while (c.moveToNext()) {
                    programs.add(new Program(c.getLong(c.getColumnIndexOrThrow("start")),
                            c.getLong(c.getColumnIndexOrThrow("stop")),
                            c.getString(c.getColumnIndexOrThrow("title")),
                            c.getLong(c.getColumnIndexOrThrow("_id"))));
                }
            }
        }
        return new TvgProgram(item, catchupInfo, programs);
    }

    /**
     * The channel's live stream, which an archive that fails falls back to.
     */
    public StreamItem getStreamItem(boolean casting) {
        ChannelInfo channel = playItem.getChannel();
        String url = channel.getUrl();
        return url != null ? new StreamItem(Uri.parse(url), channel) : playItem;
    }

    public StreamItem getPlayItem() {
        return playItem;
    }

    /**
     * Where the archive plays from; null for a live stream.
     */
    public CatchupInfo getCatchupInfo() {
        return catchupInfo;
    }

    public TvgPosition getPositionAt(long time) {
        for (Program program : programs) {
            if (program.getStartTime() <= time && time < program.getEndTime())
                return new TvgPosition(program, time);
        }
        return new TvgPosition(null, time);
    }

    /**
     * The observer hears the programme on air now, and again each time it changes.
     */
    @SuppressWarnings("unchecked")
    public void addObserver(Observer observer) {
        observers.add(observer);
        observer.onChanged(getPositionAt(System.currentTimeMillis()).getProgram());
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, MINUTE_MS);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
        if (observers.isEmpty())
            handler.removeCallbacks(tick);
    }

    @SuppressWarnings("unchecked")
    private void notifyObservers() {
        Program now = getPositionAt(System.currentTimeMillis()).getProgram();
        for (Observer observer : observers)
            observer.onChanged(now);
        if (!observers.isEmpty())
            handler.postDelayed(tick, MINUTE_MS);
    }
}
