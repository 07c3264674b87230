package ru.bellevio.android.iptv.common.updates;

/**
 * Where UpdateManager looks for a newer version: a JSON document such as
 * {"versionCode": 2, "apk": "update.apk"}, the apk address taken relative to it.
 */
public final class UpdateConfig {

    /**
     * The apk address is resolved against this URL, so "update.apk" sits beside update.json.
     */
    public static final String UPDATE_URL = "https://playlists.example/update.json";

    private UpdateConfig() {
    }
}
