package ru.bellevio.android.iptv.common.player.mediaplayer;

import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.DecoderErrorEvent;

/**
 * Shows the new volume, in percent, on the host.
 */
class VolumeEvent implements Consumer<DecoderErrorEvent> {

    private final int volume;

    VolumeEvent(int volume) {
        this.volume = volume;
    }

    @Override
    public void accept(DecoderErrorEvent host) {
        // The volume is already set and in percent; this only shows it.
        host.showVolume(volume);
    }
}
