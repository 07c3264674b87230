/*
 * Keeps a static list of handlers, each registered once, to which HttpServerService hands every
 * answer intent; deliver calls them all in registration order.
 */
package ru.bellevio.android.iptv.common.service.http;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The players waiting for HttpServerService's answers.
 */
public final class HttpServerRegistry {

    /**
     * Copy-on-write, so handlers may register or unregister, even from inside onNewIntent, while
     * deliver iterates a snapshot.
     */
    private static final List<HttpPlaybackHandler> handlers = new CopyOnWriteArrayList<>();

    private HttpServerRegistry() {
    }

    public static void register(HttpPlaybackHandler handler) {
        if (!handlers.contains(handler))
            handlers.add(handler);
    }

    public static void unregister(HttpPlaybackHandler handler) {
        handlers.remove(handler);
    }

    static void deliver(Intent intent) {
        for (HttpPlaybackHandler handler : handlers)
            handler.onNewIntent(intent);
    }
}
