/*
 * Builds seek-bar state for live playback from the wall clock. When a guide programme is airing
 * now, it supplies the progress, the max and the start and end labels. Without one, the bar shows
 * the current time against a live label. The catch-up updater delegates here when it has no
 * programme and playback is live.
 */
package ru.bellevio.android.iptv.common.player.progress;

import androidx.annotation.NonNull;

import epg.core.data.model.Program;

import free.shams.tv.R;

import java.util.Date;

import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;

class LiveProgressUpdater extends ProgressUpdater {
    LiveProgressUpdater(PlaybackContext playbackContext) {
        super(playbackContext);
    }

    @Override
    @NonNull
    public ProgressState createState() {
        long now = System.currentTimeMillis();

        Program currProgram = getCurrentProgram();
        if (currProgram != null) {
            // max is the programme duration cast to int, and getProgress receives it as the scale
            // for the current time.
            int max = (int) (currProgram.getDuration());
            int progress = (int) currProgram.getProgress(now, max);

            return new ProgressState(true, false, progress, max,
                    timeFormat.format(new Date(currProgram.getStartTime())),
                    timeFormat.format(new Date(currProgram.getEndTime())),
                    "live progress updater " + currProgram.getTitle() + " now:" + new Date(now) + " duration:" + max);
        } else {

            String nowText = playbackContext.getTimeFormatter().formatTime(now, playbackContext.getTimeFormat());

            // With no guide data, a fixed 0/1000 range leaves the bar empty; it is labelled with
            // the current time and the live string.
            return new ProgressState(true, false, 0, 1000, nowText,
                    playbackContext.getContext().getResources().getString(R.string.time_live),
                    "live no tvg");
        }
    }

    /**
     * Live playback shows no seek message, so the view is left untouched.
     */
    @Override
    public void updateProgressView(long oldTime, long newTime, ProgressView view) {
    }

    @Override
    public Program getCurrentProgram() {
        long now = System.currentTimeMillis();
        TvgProgram tvg = playbackContext.getTvgProgram();
        // Returns null when the context has no guide, and createState then takes the no-guide
        // branch.
        return tvg != null ? tvg.getPositionAt(now).getProgram() : null;
    }

    @Override
    public boolean isActive() {
        // Live progress refreshes only during live playback when the user is not seeking.
        return playbackContext.isLive() && !playbackContext.isSeeking();
    }
}
