package ru.bellevio.android.iptv.common.loader;

/**
 * Outcome of a playlist import, as ImportService reports it.
 */
public class ImportEvent {

    /**
     * ImportService logs these names exactly as written.
     */
    public enum Type {
        /** The update failed and the channels of the last load were kept. */
        updated_playlist_restore,
        /** The playlist was loaded, or was recent enough to keep. */
        update_playlist_success
    }
}
