package epg.core.data.model;

/**
 * One programme of the guide: its title and its time span, end exclusive.
 */
public class Program {

    private final long startTime;
    private final long endTime;
    private final String title;
    private final long id;

    public Program(long startTime, long endTime, String title, long id) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

    public long getDuration() {
        return getEndTime() - getStartTime();
    }

    /**
     * The part of the programme played at now, on a scale of 0 to max.
     */
    public int getProgress(long now, int max) {
        long duration = getDuration();
        // Gives 0 before the start or for an empty or reversed span, and max at or after the end.
        if (duration <= 0 || now <= getStartTime())
            return 0;
        if (now >= getEndTime())
            return max;
        // Multiplies in long before dividing, so large max values do not overflow. Example: 20 of
        // 80 minutes with max 1000 gives 250.
        return (int) ((now - getStartTime()) * max / duration);
    }
}
