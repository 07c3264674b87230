package lib.core.io.config;

/**
 * A configuration file that can be read as XML but is not one this version can import; the error
 * is one of the ConfigParser codes.
 */
public class ConfigParseException extends Exception {

    private final String error;

    /**
     * The code is also the message, so it shows in stack traces.
     */
    public ConfigParseException(String error) {
        super(error);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
