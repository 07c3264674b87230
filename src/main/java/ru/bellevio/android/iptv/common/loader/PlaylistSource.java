package ru.bellevio.android.iptv.common.loader;

import android.net.Uri;

import java.io.IOException;

/**
 * Where a playlist is read from: a web address, a local file or a content uri.
 */
public class PlaylistSource {

    private final String url;
    private final String name;

    private PlaylistSource(String url, String name) {
        this.url = url;
        this.name = name;
    }

    /** Fails for an address the loader can't read. */
    public static PlaylistSource fromUri(String url) throws IOException {
        if (url == null || url.trim().isEmpty())
            throw new IOException("No playlist address");
        url = url.trim();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Without a scheme, only an absolute path such as "/sdcard/tv.m3u" passes. A scheme must
        // match http, https, file or content whole, in lower case.
        if (scheme == null ? !url.startsWith("/") : !scheme.matches("https?|file|content"))
            throw new IOException("Unsupported playlist address: " + url);
        String segment = uri.getLastPathSegment();
        // An address with no path segment is named by the whole address.
        return new PlaylistSource(url, segment == null ? url : segment);
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
