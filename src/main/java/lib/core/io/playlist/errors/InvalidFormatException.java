package lib.core.io.playlist.errors;

import java.io.IOException;

/**
 * The data read is not a playlist of a known format.
 */
public class InvalidFormatException extends IOException {

    /**
     * Extends IOException, so callers that handle read failures catch it too.
     */
    public InvalidFormatException(String message) {
        super(message);
    }
}
