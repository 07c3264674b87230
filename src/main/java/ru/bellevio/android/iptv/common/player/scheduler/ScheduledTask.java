package ru.bellevio.android.iptv.common.player.scheduler;

/**
 * Names of the delayed tasks an engine runs; one pending task per name.
 */
public enum ScheduledTask {
    FINISH_SELECT_AUDIO_TRACK,
    START_VIDEO_LISTENER,
    /**
     * The progress controller's one-second refresh.
     */
    PROGRESS
}
