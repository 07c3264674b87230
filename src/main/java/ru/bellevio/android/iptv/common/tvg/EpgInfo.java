package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import epg.core.data.model.Program;

/**
 * A channel's guide as seen at one moment: its programmes by start time and the time they are
 * looked at.
 */
public class EpgInfo {

    private final List<Program> programmes;
    private long time;

    public EpgInfo(List<Program> programmes, long time) {
        this.programmes = programmes;
        this.time = time;
    }

    /**
     * The programmes of a playlist's channel, by its EPG id, that have not ended yet.
     */
    public static EpgInfo load(Context context, long playlistId, @Nullable String epgChannelId) {
        return load(context, playlistId, epgChannelId, System.currentTimeMillis());
    }

    /**
     * The programmes of a playlist's channel that end after the given time.
     */
    public static EpgInfo load(Context context, long playlistId, @Nullable String epgChannelId, long after) {
        List<Program> list = new ArrayList<>();
        // The moment looked at is always the present, even when after is 0 and programmes that
        // have already ended are kept.
        long now = System.currentTimeMillis();
        // Without a guide id the info is empty, not null: getCurrentProgramme then gives null and
        // getProgress gives 0.
        if (epgChannelId != null) {
            Cursor c = TvgUpdater.queryProgrammes(context, playlistId, epgChannelId, after);
            while (c.moveToNext()) {
                list.add(new Program(c.getLong(c.getColumnIndexOrThrow("start")),
                        c.getLong(c.getColumnIndexOrThrow("stop")),
                        c.getString(c.getColumnIndexOrThrow("title")),
                        c.getLong(c.getColumnIndexOrThrow("_id"))));
            }
            c.close();
        }
        return new EpgInfo(list, now);
    }

    public boolean isEmpty() {
        return programmes.isEmpty();
    }

    /**
     * Moves the moment looked at without reloading. Programmes that have ended stay in the list
     * and no longer match.
     */
    public void updateTime(long now) {
        time = now;
    }

    /**
     * The programme on air at the time looked at, or null in a gap or without a guide.
     */
    @Nullable
    public Program getCurrentProgramme() {
        for (Program p : programmes) {
            // The start is inclusive and the end exclusive, so at a shared boundary the next
            // programme is current. If programmes overlap, the earliest start wins.
            if (p.getStartTime() <= time && time < p.getEndTime())
                return p;
        }
        return null;
    }

    /**
     * How far the current programme has run, per mille; 0 without one.
     */
    public int getProgress() {
        Program p = getCurrentProgramme();
        return p != null ? p.getProgress(time, 1000) : 0;
    }
}
