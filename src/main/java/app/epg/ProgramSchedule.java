package app.epg;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A channel's programmes (a cursor of the programmes table by start time) split into local days.
 * All readers share one cursor position: move it first, then read the row.
 */
public class ProgramSchedule {

    private Cursor cursor;
    private String source;
    /** Start of each day, and the position of each day's first programme plus the row count. */
    private long[] dayTimes = new long[0];
    /**
     * Starts as {0} so day 0 starts at position 0 before any cursor is set; it always has one more
     * entry than dayTimes.
     */
    private int[] dayPositions = new int[]{0};

    /**
     * Local midnight, in the default time zone, of the day holding millis.
     */
    public static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Takes a new cursor (null for none) and returns the old one, which the caller's loader owns.
     */
    public Cursor swapCursor(Cursor c) {
        Cursor old = cursor;
        cursor = c;
        List<Long> times = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        // Relies on rows sorted by start, and leaves the cursor past the last row, so readers must
        // move it first.
        if (c != null && c.moveToFirst()) {
            do {
                long day = startOfDay(getStartTime());
                // The stored Long unboxes, so this compares values. Example: starts at 23:30 and
                // 00:15 give two days.
                if (times.isEmpty() || times.get(times.size() - 1) != day) {
                    times.add(day);
                    positions.add(c.getPosition());
                }
            } while (c.moveToNext());
        }
        // The closing row count makes day d span positions [dayPositions[d], dayPositions[d + 1]);
        // it is 0 with no cursor.
        positions.add(c != null ? c.getCount() : 0);
        dayTimes = new long[times.size()];
        dayPositions = new int[positions.size()];
        for (int i = 0; i < dayTimes.length; i++)
            dayTimes[i] = times.get(i);
        for (int i = 0; i < dayPositions.length; i++)
            dayPositions[i] = positions.get(i);
        return old;
    }

    /**
     * The guide address of the channel's source; relative icon addresses resolve against it.
     */
    public void setSource(String source) {
        this.source = source;
    }

    public int getDayCount() {
        return dayTimes.length;
    }

    /** The day holding the given time, or -1. */
    public int getDayIndex(long time) {
        // Binary search works because days were added in ascending order.
        int day = Arrays.binarySearch(dayTimes, startOfDay(time));
        return day >= 0 ? day : -1;
    }

    public long getDayTime(int day) {
        return dayTimes[day];
    }

    /** The position of the day's first programme; the row count for the day past the last. */
    public int getDayStartPosition(int day) {
        return dayPositions[day];
    }

    public boolean moveToPosition(int position) {
        return cursor != null && cursor.moveToPosition(position);
    }

    /**
     * The last position in [from, to) whose programme starts at or before the time, or -1 when
     * the time lies before them all.
     */
    public int findPosition(long time, int from, int to) {
        int found = -1;
        // Stops at the first later start or at a failed move, so this also relies on start order.
        for (int i = from; i < to && moveToPosition(i) && getStartTime() <= time; i++)
            found = i;
        return found;
    }

    public long getStartTime() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("start"));
    }

    public long getEndTime() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("stop"));
    }

    public long getId() {
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    public String getTitle() {
        return cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }

    public String getSubtitle() {
        return cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
    }

    public String getDescription() {
        return cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }

    /**
     * Categories are stored one per line; the returned list has a fixed size.
     */
    public List<String> getCategories() {
        String categories = cursor.getString(cursor.getColumnIndexOrThrow("categories"));
        return TextUtils.isEmpty(categories) ? Collections.<String>emptyList()
                : Arrays.asList(categories.split("\n"));
    }

    public String getIconUrl() {
        String icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        if (TextUtils.isEmpty(icon))
            return null;
        return source == null || Uri.parse(icon).isAbsolute() ? icon
                : java.net.URI.create(source).resolve(icon).toString();
    }

    public int getProgress(long now, int max) {
        long start = getStartTime();
        long duration = getEndTime() - start;
        // Clamped to [0, max] and multiplied in long before dividing; 15 minutes into 60 with max
        // 100 gives 25.
        return duration <= 0 ? 0 : (int) (Math.max(0, Math.min(now - start, duration)) * max / duration);
    }
}
