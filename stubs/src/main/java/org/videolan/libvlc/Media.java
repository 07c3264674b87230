/*
 * Stand-in for LibVLC (not rebuilt here): a media, the address to open with its options. Of the
 * options, the player stand-in sends the HTTP user agent and referrer; it decodes nothing, so the
 * decoder choice is only kept.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class Media {
    final Uri uri;
    final Map<String, String> options = new HashMap<>();

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /**
     * An option as ":name=value".
     */
    public void addOption(String option) {
        // Throws on an option without '='; LibVLC also takes flags like ":no-audio".
        int equals = option.indexOf('=');
        options.put(option.substring(1, equals), option.substring(equals + 1));
    }

    public void release() {
    }
}
