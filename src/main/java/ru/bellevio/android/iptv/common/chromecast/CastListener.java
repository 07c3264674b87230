package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.core.util.Consumer;

import com.google.android.gms.cast.framework.CastSession;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Hands on the item the receiver plays while a session is up (the one the player plays), and
 * null when the session ends or the listener is released.
 */
public class CastListener {

    private final ChromecastService service;
    /**
     * Not final: release sets it to null, and callbacks arriving later are dropped.
     */
    private Consumer<StreamItem> consumer;

    final CastSessionListener sessionListener = new CastSessionListener() {
        @Override
        protected void onSessionStarted(CastSession session) {
            if (consumer != null)
                consumer.accept(AppContainer.getInstance().getCurrentItem().getValue());
        }

        @Override
        protected void onSessionEnded() {
            if (consumer != null)
                consumer.accept(null);
        }
    };

    /**
     * Does not register itself; it hears nothing until passed to
     * ChromecastService.addCastListener.
     */
    public CastListener(Context context, Consumer<StreamItem> consumer) {
        this.service = ChromecastService.getInstance(context);
        this.consumer = consumer;
    }

    public void release() {
        service.removeCastListener(this);
        consumer = null;
    }
}
