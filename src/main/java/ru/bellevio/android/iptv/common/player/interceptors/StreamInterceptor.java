package ru.bellevio.android.iptv.common.player.interceptors;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * A channel whose address is a web page, not a stream, is handed to the browser.
 */
public final class StreamInterceptor {

    private StreamInterceptor() {
    }

    public static boolean handle(Activity activity, StreamItem item) {
        // Only the path is checked, so a query or fragment after ".html" doesn't hide it. The
        // match is case-sensitive.
        String path = item.getUri().getPath();
        if (path == null || !(path.endsWith(".html") || path.endsWith(".htm")))
            return false;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, item.getUri()));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
