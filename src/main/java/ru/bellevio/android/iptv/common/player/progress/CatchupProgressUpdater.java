/*
 * Computes seek-bar state for catch-up playback, where the player position is an offset from the
 * recording's playback start. Adding the clamped position to the catch-up playback start gives an
 * absolute time, and that time selects the guide programme. createState turns it into a
 * progress/max pair in milliseconds, measured from the programme start, plus start and end labels
 * and a debug string. If getCurrentProgram yields null, it delegates to the live updater or
 * returns an empty state. isActive stops updates while the user is seeking.
 */
package ru.bellevio.android.iptv.common.player.progress;

import android.content.Context;

import androidx.annotation.NonNull;

import app.epg.ProgramInfo;

import epg.core.data.model.Program;

import free.shams.tv.R;

import java.util.Date;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.catchup.CatchupInfo;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.MediaControllerView;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;
import ru.bellevio.android.iptv.common.tvg.TvgPosition;

public class CatchupProgressUpdater extends ProgressUpdater {
    public CatchupProgressUpdater(PlaybackContext playbackContext) {
        super(playbackContext);
    }

    public static boolean isNoTitleProgram(Context context, Program program) {
        // Placeholder programmes are recognised by their localized no-title string, so any
        // programme whose title equals that string matches too.
        return context.getString(R.string.program_no_title).equals(program.getTitle());
    }

    @Override
    @NonNull
    public ProgressState createState() {
        Program currentProgram = getCurrentProgram();

        if (currentProgram == null) {
            if (playbackContext.isLive())
                return new LiveProgressUpdater(playbackContext).createState();
            else
                return NoProgressState.EMPTY;
        }

        // A negative player position is clamped to zero, so the computed time never falls before
        // the catch-up playback start.
        long playbackPos = playbackContext.getPlaybackService().getPlayer().getPosition();
        if (playbackPos < 0)
            playbackPos = 0;

        TvgProgram tvg = playbackContext.getTvgProgram();

        CatchupInfo catchupInfo = tvg.getCatchupInfo();
        // Absolute time being shown: a playback start of 20:00:00 plus a position of 90 000 ms
        // gives 20:01:30.
        long now = catchupInfo.getPlaybackStart() + playbackPos;

        // The progress range ends one second before the program end.
        int max = (int) (currentProgram.getEndTime() - 1000L
                - currentProgram.getStartTime());
        // For a programme from 20:00 to 21:00, max is 3 599 000; at 20:01:30 progress is 90 000,
        // and from 20:59:59 onward it stays at max. Only the upper bound is capped.
        int progress = Math.min((int) (now - currentProgram.getStartTime()), max);
        // This lookup feeds only the progress value in the debug text.
        TvgPosition currProg = tvg.getPositionAt(now);

        String debugText;
        if (playbackContext.isSeeking()) {
            debugText = "tvg seek program=" + currentProgram.getTitle() +
                            " now=" + new Date(now);
        } else {
            debugText = "tvg !seek, tvg.start=" + new Date(catchupInfo.getProgram().getStartTime()) +
                    " tvg.pos=" + new Date(catchupInfo.getPlaybackStart()) +
                    " tvg.progress=" + currProg.getProgress();
        }
        // Placeholder programmes get a marker in the debug text.
        if (isNoTitleProgram(playbackContext.getContext(), currentProgram))
            debugText = "fake " + debugText;

        return new ProgressState(
                true,
                getCurrentProgram() != null,
                progress,
                max,
                timeFormat.format(new Date(currentProgram.getStartTime())),
                timeFormat.format(new Date(currentProgram.getEndTime())),
                "catchup progress updater: playbackPos=" + playbackPos +
                        "-> progress=" + progress + ": " + debugText);
    }

    @Override
    public void updateProgressView(long oldTime, long newTime, ProgressView view) {
        // The seek distance, newTime minus oldTime, is shown as a duration; the cast requires the
        // view to be a MediaControllerView.
        String time = playbackContext.getTimeFormatter().formatDuration(newTime - oldTime, true);
        ((MediaControllerView) view).showSeekMessage(time);
    }

    @Override
    public Program getCurrentProgram() {
        long playbackPosition = playbackContext.getPlaybackService().getPlayer().getPosition();
        if (playbackPosition < 0)
            playbackPosition = 0;

        TvgProgram tvg = playbackContext.getTvgProgram();
        CatchupInfo catchupInfo = tvg.getCatchupInfo();

        // Looks up the program at the same moment createState computes, so both agree on which
        // program is current; without a guide programme then it is the placeholder.
        Program program = tvg.getPositionAt(catchupInfo.getPlaybackStart() + playbackPosition).getProgram();
        Playlist playlist = AppContainer.getInstance().getCurrentPlaylist();
        // With no guide programme, a placeholder is built from the current playlist's params, or
        // from null params when no playlist is loaded.
        return program != null ? program : ProgramInfo.createPlaceholder(playbackContext.getContext(),
                playlist != null ? playlist.getParams() : null);
    }

    @Override
    public boolean isActive() {
        // Catch-up progress refreshes only while the user is not seeking.
        return !playbackContext.isSeeking();
    }
}
