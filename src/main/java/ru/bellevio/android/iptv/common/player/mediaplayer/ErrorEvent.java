package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.DecoderErrorEvent;

/**
 * After a failure the player's surface is taken off the host, so the next start adds a fresh one.
 */
class ErrorEvent implements Consumer<DecoderErrorEvent> {

    private final AndroidMediaPlayer player;

    ErrorEvent(AndroidMediaPlayer player) {
        this.player = player;
    }

    @Override
    public void accept(DecoderErrorEvent host) {
        // The registration is removed by its id, with the same callback it was added with.
        host.detachSurface(player.registrationId, player.surfaceCallback);
    }
}
