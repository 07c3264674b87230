package ru.bellevio.android.iptv.common.player.scheduler;

/**
 * Position and duration of what an engine plays, in milliseconds; -1 when unknown.
 */
public interface ProgressSource {
    /**
     * Implementations may use ProgressSourceDefaults.isSeekable, which ties seeking to a known
     * duration.
     */
    boolean isSeekable();

    long getDuration();

    long getPosition();
}
