package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Hands a channel lookup's result (the item played, or null) to its consumer on the UI thread, while the player lives.
 */
class ProgrammesLoadedConsumer implements Consumer<StreamItem> {

    private final VideoActivity activity;
    private final Consumer consumer;

    ProgrammesLoadedConsumer(VideoActivity activity, Consumer consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(StreamItem result) {
        // A lookup may answer off the UI thread, so delivery is posted there. A null result is
        // passed on as well.
        activity.runOnUiThread(new ActivityRunnable(activity, () -> consumer.accept(result)));
    }
}
