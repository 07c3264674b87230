/*
 * Base for the progress calculators that ProgressController picks on each tick. createState builds
 * the bar snapshot, isActive decides whether it is shown, and SeekHelper calls updateProgressView
 * with the absolute old and new times after a seek.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import epg.core.data.model.Program;

import java.text.DateFormat;

/**
 * Computes the progress bar for one kind of playback (live or recorded).
 */
public abstract class ProgressUpdater {

    protected final PlaybackContext playbackContext;
    protected final DateFormat timeFormat;

    protected ProgressUpdater(PlaybackContext playbackContext) {
        this.playbackContext = playbackContext;
        this.timeFormat = playbackContext.getTimeFormat();
    }

    @NonNull
    public abstract ProgressState createState();

    public abstract void updateProgressView(long oldTime, long newTime, ProgressView view);

    public abstract Program getCurrentProgram();

    public abstract boolean isActive();
}
