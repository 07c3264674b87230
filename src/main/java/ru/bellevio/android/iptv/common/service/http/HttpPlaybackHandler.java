package ru.bellevio.android.iptv.common.service.http;

import android.content.Intent;

/**
 * Gets the answer of HttpServerService: the intent's data is the local address of the stream,
 * or null when it could not be served.
 */
public interface HttpPlaybackHandler {
    /**
     * Called on the main thread, once for each answer, on every registered handler.
     */
    void onNewIntent(Intent intent);
}
