package ru.bellevio.android.iptv.common.player.playback;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import java.io.File;

/**
 * Turns channel addresses into playable stream addresses.
 */
public class UrlSchemes {
    private static final String BLOCKED_HOST = "api.skysignal.tv";

    /**
     * Returns null for a channel without an address.
     */
    @Nullable
    public static StreamItem resolve(Context context, FragmentManager fragmentManager, ChannelInfo channel) {
        String url = channel.getUrl();
        // The address is trimmed both for the blank check and for parsing.
        if (url == null || url.trim().isEmpty()) return null;
        return resolve(new StreamItem(Uri.parse(url.trim()), channel));
    }

    /**
     * A plain file path becomes a file address; any other address stays as it is.
     */
    @Nullable
    public static StreamItem resolve(@Nullable StreamItem item) {
        // An address with a scheme, or a null item or address, passes through untouched.
        if (item == null || item.getUri() == null || item.getUri().getScheme() != null) return item;
        String path = item.getUri().toString();
        if (!path.startsWith("/")) return item;
        return new StreamItem(Uri.fromFile(new File(path)), item.getChannel(), item.getStartPosition());
    }

    /**
     * The same host is refused in playlist addresses; the match ignores case.
     */
    public static boolean isBlocked(StreamItem item) {
        // Matches anywhere in the whole address, path and query included.
        return item != null && item.getUri() != null
                && item.getUri().toString().toLowerCase().contains(BLOCKED_HOST);
    }

    /**
     * A null scheme gives false.
     */
    public static boolean isHttp(String scheme) {
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
