package ru.bellevio.android.iptv.common.player.progress;

/**
 * One snapshot of the progress bar: whether it shows and can seek, its position of max, and the
 * two time labels.
 */
public class ProgressState {

    /**
     * Immutable; a new instance is built for each update, so a view may keep one.
     */
    public final boolean visible;
    public final boolean seekable;
    public final int progress;
    public final int max;
    public final String currentTime;
    public final String endTime;
    public final String debugInfo;

    public ProgressState(boolean visible, boolean seekable, int progress, int max,
                         String currentTime, String endTime, String debugInfo) {
        this.visible = visible;
        this.seekable = seekable;
        this.progress = progress;
        this.max = max;
        this.currentTime = currentTime;
        this.endTime = endTime;
        this.debugInfo = debugInfo;
    }
}
