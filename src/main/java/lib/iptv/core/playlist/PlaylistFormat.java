package lib.iptv.core.playlist;

/**
 * Format of a playlist file; AUTODETECT leaves it to the parser, which reads M3U and M3U8.
 */
public enum PlaylistFormat {
    /**
     * The only value. PlaylistParams uses it when given a null format.
     */
    AUTODETECT
}
