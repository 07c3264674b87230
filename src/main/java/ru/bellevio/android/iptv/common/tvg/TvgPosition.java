package ru.bellevio.android.iptv.common.tvg;

import androidx.annotation.Nullable;

import epg.core.data.model.Program;

/**
 * A moment of a channel's guide: the programme on air then (null in a gap) and the moment.
 */
public class TvgPosition {

    private final Program program;
    private final long time;

    public TvgPosition(@Nullable Program program, long time) {
        this.program = program;
        this.time = time;
    }

    @Nullable
    public Program getProgram() {
        return program;
    }

    /** How far the programme has run at the moment, per mille. */
    public int getProgress() {
        // The time is fixed when the position is made, so the value does not advance. It is 0 in a
        // gap.
        return program != null ? program.getProgress(time, 1000) : 0;
    }
}
