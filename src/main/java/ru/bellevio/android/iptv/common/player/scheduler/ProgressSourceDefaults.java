package ru.bellevio.android.iptv.common.player.scheduler;

/**
 * Shared default logic for ProgressSource implementations; not instantiable.
 */
public final class ProgressSourceDefaults {

    private ProgressSourceDefaults() {
    }

    /**
     * A source is seekable once it knows a positive duration; live streams report none.
     */
    public static boolean isSeekable(ProgressSource source) {
        // -1 for unknown counts as not seekable, as does 0.
        return source.getDuration() > 0;
    }
}
