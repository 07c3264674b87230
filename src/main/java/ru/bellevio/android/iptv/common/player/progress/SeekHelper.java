package ru.bellevio.android.iptv.common.player.progress;

import android.widget.SeekBar;

import epg.core.data.model.Program;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.tvg.TvgProgram;

/**
 * Turns seek bar values (milliseconds into the programme on the bar) into player positions.
 */
public class SeekHelper {

    private final PlaybackContext context;
    private final ProgressController controller;

    SeekHelper(PlaybackContext context, ProgressController controller) {
        this.context = context;
        this.controller = controller;
    }

    /**
     * The player's position in milliseconds, 0 without a player.
     */
    public long getPosition() {
        PlaybackService service = context.getPlaybackService();
        // A negative position, such as -1 when unknown, is clamped to 0.
        return service != null ? Math.max(service.getPlayer().getPosition(), 0) : 0;
    }

    /**
     * The programme on the bar, or null.
     */
    public Program getProgram() {
        // The updater is rebuilt on each call, so the programme follows live or catch-up as it is
        // now.
        return context.getPlaybackService() != null ? controller.getUpdater().getCurrentProgram() : null;
    }

    /**
     * The bar's value within the bar and, for a programme still on air, not past now.
     */
    public int calculatePosition(SeekBar bar, int value, long nowMs) {
        Program program = getProgram();
        // Without a programme, only the bar's range bounds the value. Example: a programme begun
        // 20 minutes ago gives now = 1200000, so on a bar of 3600000 a value of 2000000 becomes
        // 1200000.
        long now = program != null ? nowMs - program.getStartTime() : bar.getMax();
        return (int) Math.max(0, Math.min(value, Math.min(bar.getMax(), now)));
    }

    public void startSeeking() {
        context.seeking = true;
    }

    /**
     * Plays the recording from the bar's position: the programme's start plus pos, as an offset
     * into the recording, which starts at the catch-up playback start.
     */
    public void seek(int pos, long nowMs) {
        // Cleared first, so seeking ends even when nothing is played.
        context.seeking = false;
        PlaybackService service = context.getPlaybackService();
        TvgProgram tvg = context.getTvgProgram();
        Program program = getProgram();
        if (service == null || tvg == null || program == null || context.isLive())
            return;
        long playbackStart = tvg.getCatchupInfo().getPlaybackStart();
        // Both times are absolute: the recording's start plus an offset into it.
        long oldTime = playbackStart + getPosition();
        long newTime = program.getStartTime() + pos;
        // Example: a recording that starts 5 minutes before the programme, with pos 60000, gives
        // an offset of 360000. A target before the recording start clamps to 0.
        service.getPlayerController().seekTo(Math.max(0, newTime - playbackStart));
        controller.getUpdater().updateProgressView(oldTime, newTime, controller.view);
    }
}
