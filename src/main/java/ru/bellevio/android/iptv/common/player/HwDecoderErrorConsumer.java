/*
 * Shows a long toast about a hardware decoder error each time accept is called, ignoring its
 * argument. The toast's context is the service returned by the playback error handler given to the
 * constructor.
 */
package ru.bellevio.android.iptv.common.player;

import android.widget.Toast;

import androidx.core.util.Consumer;

import free.shams.tv.R;

public final class HwDecoderErrorConsumer implements Consumer {
    public final PlaybackService.PlayerListener.PlaybackErrorHandler handler;

    public HwDecoderErrorConsumer(PlaybackService.PlayerListener.PlaybackErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void accept(Object obj) {
        // the toast is shown from the playback service that owns the handler
        Toast.makeText(handler.getService(), R.string.toast_hw_decoder_error, Toast.LENGTH_LONG).show();
    }
}
