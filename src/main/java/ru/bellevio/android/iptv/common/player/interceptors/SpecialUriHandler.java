package ru.bellevio.android.iptv.common.player.interceptors;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Addresses the engines can't open (market:, tel:, a custom app scheme) go to the app that owns
 * them.
 */
public final class SpecialUriHandler {

    /**
     * Schemes the engines open themselves. Any other scheme is special; the scheme is lower-cased
     * before the check.
     */
    private static final List<String> PLAYABLE = Arrays.asList(
            "http", "https", "rtsp", "rtmp", "rtp", "udp", "mms", "file", "content");

    private SpecialUriHandler() {
    }

    public static boolean isSpecial(Uri uri) {
        String scheme = uri.getScheme();
        // A URI with no scheme is never special. Case is ignored, so "HTTP" still plays.
        return scheme != null && !PLAYABLE.contains(scheme.toLowerCase());
    }

    /**
     * Returns false when no app takes the address.
     */
    public static boolean open(Context context, StreamItem item) {
        // Returns true once an activity has been started for the address, whatever it then does
        // with it.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, item.getUri()));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
