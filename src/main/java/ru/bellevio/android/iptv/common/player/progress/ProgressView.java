package ru.bellevio.android.iptv.common.player.progress;

/**
 * A view that shows the playback progress.
 */
public interface ProgressView {
    void updateProgress(ProgressState state);
}
