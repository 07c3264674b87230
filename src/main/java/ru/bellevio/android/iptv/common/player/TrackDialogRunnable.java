/*
 * Shows the label of the given codec mode, looked up in the codec_labels array at the mode's enum
 * position.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;

/**
 * Tells which decoder plays the channel now.
 */
class TrackDialogRunnable implements Runnable {

    private final VideoActivity activity;
    private final PlayerSettings.CodecMode codecMode;

    TrackDialogRunnable(VideoActivity activity, PlayerSettings.CodecMode codecMode) {
        this.activity = activity;
        this.codecMode = codecMode;
    }

    @Override
    public void run() {
        String[] labels = activity.getResources().getStringArray(free.shams.tv.R.array.codec_labels);
        // The array needs one entry for each CodecMode constant, in the same order; ordinal 2
        // shows the third label.
        activity.showInfo(labels[codecMode.ordinal()]);
    }
}
