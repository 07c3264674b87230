package ru.bellevio.android.iptv.common.player.progress;

/**
 * The bar of a recording with no guide entry: nothing to show.
 */
final class NoProgressState {

    /**
     * Hidden, not seekable, progress 0 of 1000 and empty labels; one shared instance.
     */
    static final ProgressState EMPTY = new ProgressState(false, false, 0, 1000, "", "", "no progress");

    private NoProgressState() {
    }
}
