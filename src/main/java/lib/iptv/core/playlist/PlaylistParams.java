package lib.iptv.core.playlist;

import java.io.Serializable;
import java.util.Objects;

/**
 * How a playlist is read: its format, a catch-up source template for channels that give none,
 * and the catch-up archive length in days (0 or less: unset).
 */
public class PlaylistParams implements Serializable {

    private final PlaylistFormat format;
    private final String catchupSource;
    private final int days;

    public PlaylistParams(PlaylistFormat format, String catchupSource, int days) {
        // A null format becomes AUTODETECT, so getFormat never returns null.
        this.format = format == null ? PlaylistFormat.AUTODETECT : format;
        this.catchupSource = catchupSource;
        this.days = days;
    }

    public PlaylistFormat getFormat() {
        return format;
    }

    public String getCatchupSource() {
        return catchupSource;
    }

    public int getDays() {
        return days;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaylistParams))
            return false;
        PlaylistParams p = (PlaylistParams) o;
        // Compares all three fields; hashCode uses the same ones, so equal params hash alike.
        return format == p.format && days == p.days && Objects.equals(catchupSource, p.catchupSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(format, catchupSource, days);
    }
}
