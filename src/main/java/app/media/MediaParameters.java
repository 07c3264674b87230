package app.media;

/**
 * How a time-shifted stream maps to the clock: the wall-clock time at which it starts, so its
 * position plus the start time is the moment shown.
 */
public class MediaParameters {

    private final long startTime;

    /**
     * At stream position 0 the moment shown is exactly this start time.
     */
    public MediaParameters(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }
}
