/*
 * Gathers what the progress updaters need about the current playback: the service, looked up on
 * each call; whether the stream is live or an archive; the guide program held in the app
 * container; the seeking flag that SeekHelper toggles; and label formatting. The service and
 * program are read fresh each time, so callers must handle null from either.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.catchup.CatchupResolver;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceLocator;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;

/**
 * What the progress updaters read of the playback: the service, the guide of the channel,
 * whether it is live and whether the user is seeking.
 */
public class PlaybackContext {

    /**
     * Formats the progress labels.
     */
    public static class TimeFormatter {

        /**
         * A span as [-|+]h:mm:ss or mm:ss, for example 90000 ms signed gives "+01:30".
         */
        public String formatDuration(long ms, boolean signed) {
            // The sign is taken from ms before abs is applied. For example, 3725000 ms unsigned
            // gives 1:02:05, and -90000 signed gives -01:30. The short form needs no modulo on
            // minutes because it is only used under an hour.
            long seconds = Math.abs(ms) / 1000;
            String sign = signed ? (ms < 0 ? "-" : "+") : "";
            long hours = seconds / 3600;
            return hours > 0
                    ? String.format(Locale.US, "%s%d:%02d:%02d", sign, hours, seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.US, "%s%02d:%02d", sign, seconds / 60, seconds % 60);
        }

        public String formatTime(long ms, DateFormat format) {
            return format.format(new Date(ms));
        }
    }

    private final Context context;
    private final TimeFormatter timeFormatter = new TimeFormatter();
    private final DateFormat timeFormat;
    /**
     * Package-private so SeekHelper can set it when a seek starts and clear it when the seek ends.
     */
    boolean seeking;

    PlaybackContext(Context context) {
        this.context = context;
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public Context getContext() {
        return context;
    }

    public PlaybackService getPlaybackService() {
        return PlaybackServiceLocator.getService();
    }

    public boolean isLive() {
        PlaybackService service = getPlaybackService();
        // With no service there is nothing to call an archive, so the playback counts as live.
        return service == null || !CatchupResolver.isArchive(service);
    }

    public boolean isSeeking() {
        return seeking;
    }

    public TvgProgram getTvgProgram() {
        Object program = AppContainer.getInstance().getCurrentProgram().getValue();
        return program instanceof TvgProgram ? (TvgProgram) program : null;
    }

    public TimeFormatter getTimeFormatter() {
        return timeFormatter;
    }

    public DateFormat getTimeFormat() {
        return timeFormat;
    }
}
