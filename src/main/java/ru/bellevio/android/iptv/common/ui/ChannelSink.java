package ru.bellevio.android.iptv.common.ui;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns channel logo references into absolute URLs: a playlist's url-logo base is put before
 * relative names while it is parsed, and local paths become file URLs.
 */
public class ChannelSink {

    private static ChannelSink instance;

    private String logoBase;

    /** A sink for one playlist parse, which sets its own logo base. */
    public static ChannelSink create(Context context) {
        return new ChannelSink();
    }

    /** The shared sink for logos already stored; it has no logo base. */
    public static synchronized ChannelSink get(Context context) {
        if (instance == null)
            instance = new ChannelSink();
        return instance;
    }

    public void setLogoBase(String logoBase) {
        // A blank base counts as none, so relative logos are returned as given.
        this.logoBase = logoBase == null || logoBase.trim().isEmpty() ? null : logoBase.trim();
    }

    /**
     * Returns the absolute URL of a logo, or null for none. Logos are kept in the one size the
     * playlist gives, so size (the caller's largest side in pixels) does not change the URL.
     */
    public String getLogoUrl(String logo, int size) throws URISyntaxException {
        if (logo == null || logo.trim().isEmpty())
            return null;
        logo = logo.trim();
        if (logo.startsWith("/"))
            return "file://" + logo;
        // Spaces are escaped only for parsing. An absolute logo is returned unescaped, but a
        // resolved one keeps "%20".
        URI uri = new URI(logo.replace(" ", "%20"));
        if (uri.isAbsolute() || logoBase == null)
            return logo;
        // The trailing slash makes "a.png" resolve under a base ending in "logos" instead of
        // replacing "logos".
        return new URI(logoBase.endsWith("/") ? logoBase : logoBase + "/").resolve(uri).toString();
    }

    /** As getLogoUrl, but a reference that is no URI is returned as it is. */
    public String resolveIconUrl(String logo, int size) {
        try {
            return getLogoUrl(logo, size);
        } catch (URISyntaxException e) {
            return logo;
        }
    }
}
