package ru.bellevio.android.iptv.common.player.progress;

/**
 * A view that shows the playback progress, and how far a seek moved.
 */
public interface ProgressView {
    void updateProgress(ProgressState state);

    /**
     * Shows a text about a seek the user made.
     */
    void showSeekMessage(String message);
}
