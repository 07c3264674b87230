/*
 * Carries one channel's identity, playback address, request headers and player settings between
 * components by flattening them into Intent extras and rebuilding them. writeToIntent puts each
 * field under its own key and the settings as a nested Bundle, and fromIntent reads them back with
 * defaults for anything missing, so the two must keep the same keys. Once built the object does
 * not change, and isSameChannel compares only the database identity, not the display fields.
 */
package ru.bellevio.android.iptv.common.player.playback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * One channel of a playlist as the player needs it; it travels in an Intent's extras.
 */
public class ChannelInfo {
    /**
     * Extra keys shared by writeToIntent and fromIntent. Renaming one stops intents written with
     * the old key from being read, and the presence of EXTRA_ID is what marks an intent as
     * carrying a channel.
     */
    private static final String EXTRA_ID = "channel_id";
    private static final String EXTRA_PLAYLIST_ID = "channel_playlist_id";
    private static final String EXTRA_KEY = "channel_key";
    private static final String EXTRA_NAME = "channel_name";
    private static final String EXTRA_NUMBER = "channel_number";
    private static final String EXTRA_CATEGORY = "channel_category";
    private static final String EXTRA_FAVORITES = "channel_favorites";
    private static final String EXTRA_LOGO = "channel_logo";
    private static final String EXTRA_URL = "channel_url";
    private static final String EXTRA_EPG_ID = "channel_epg_id";
    private static final String EXTRA_USER_AGENT = "channel_user_agent";
    private static final String EXTRA_REFERER = "channel_referer";
    private static final String EXTRA_SETTINGS = "channel_settings";

    private final long id;
    /**
     * Set to -1 when the object is rebuilt from an intent without the playlist extra.
     */
    private final long playlistId;
    private final String key;
    private final String name;
    private final int number;
    private final String category;
    private final boolean favorites;
    private final String logo;
    private final String url;
    private final String epgId;
    private final String userAgent;
    private final String referer;
    private final PlayerSettings settings;

    /**
     * The category and favourites flag name the group the channel was opened from.
     */
    public ChannelInfo(long id, long playlistId, String key, String name, int number, String category,
                       boolean favorites, String logo, String url, String epgId, String userAgent,
                       String referer, PlayerSettings settings) {
        this.id = id;
        this.playlistId = playlistId;
        this.key = key;
        this.name = name;
        this.number = number;
        this.category = category;
        this.favorites = favorites;
        this.logo = logo;
        this.url = url;
        this.epgId = epgId;
        this.userAgent = userAgent;
        this.referer = referer;
        this.settings = settings;
    }

    /**
     * Returns null when the intent carries no channel.
     */
    @Nullable
    public static ChannelInfo fromIntent(Intent intent, Context context) {
        // A missing id extra means no channel, even when other channel extras are present.
        if (intent == null || !intent.hasExtra(EXTRA_ID)) return null;
        Bundle s = intent.getBundleExtra(EXTRA_SETTINGS);
        // An absent settings bundle is read as an empty one, so every setting below falls back to
        // its default.
        if (s == null) s = new Bundle();
        // getInt yields 0 for a missing key, and when fromValue returns null for that value,
        // BEST_FIT is used instead.
        PlayerSettings.AspectRatio aspectRatio = PlayerSettings.AspectRatio.fromValue(s.getInt("aspect_ratio"));
        // Scale defaults to 100 and both track indices to -1 when the bundle lacks them. Both
        // codecs fall back to AUTO through codecOrAuto.
        PlayerSettings settings = new PlayerSettings(
                codecOrAuto(s.getInt("codec")), codecOrAuto(s.getInt("chromecast_codec")),
                aspectRatio != null ? aspectRatio : PlayerSettings.AspectRatio.BEST_FIT,
                s.getInt("scale", 100), s.getInt("audio_track", -1), s.getInt("subtitles_track", -1));
        return new ChannelInfo(intent.getLongExtra(EXTRA_ID, -1), intent.getLongExtra(EXTRA_PLAYLIST_ID, -1),
                intent.getStringExtra(EXTRA_KEY), intent.getStringExtra(EXTRA_NAME),
                intent.getIntExtra(EXTRA_NUMBER, 0), intent.getStringExtra(EXTRA_CATEGORY),
                intent.getBooleanExtra(EXTRA_FAVORITES, false), intent.getStringExtra(EXTRA_LOGO),
                intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_EPG_ID),
                intent.getStringExtra(EXTRA_USER_AGENT), intent.getStringExtra(EXTRA_REFERER), settings);
    }

    /**
     * Maps a stored codec number to its mode, using AUTO when fromValue returns null for an
     * unrecognised value.
     */
    private static PlayerSettings.CodecMode codecOrAuto(int value) {
        PlayerSettings.CodecMode mode = PlayerSettings.CodecMode.fromValue(value);
        return mode != null ? mode : PlayerSettings.CodecMode.AUTO;
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_CATEGORY, category);
        intent.putExtra(EXTRA_FAVORITES, favorites);
        intent.putExtra(EXTRA_LOGO, logo);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_EPG_ID, epgId);
        intent.putExtra(EXTRA_USER_AGENT, userAgent);
        intent.putExtra(EXTRA_REFERER, referer);
        // settings must not be null here. fromIntent reads the nested bundle under codec,
        // chromecast_codec, aspect_ratio, scale, audio_track and subtitles_track, so putSettings
        // has to write those keys for the settings to survive the round trip.
        intent.putExtra(EXTRA_SETTINGS, settings.putSettings(new Bundle()));
    }

    /**
     * Two instances count as the same channel even when their name, address or settings differ,
     * and a null other is never the same.
     */
    public boolean isSameChannel(ChannelInfo other) {
        return other != null && id == other.id && playlistId == other.playlistId;
    }

    /**
     * The row id in the channels table.
     */
    public long getId() {
        return id;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public String getCategory() {
        return category;
    }

    /**
     * With getCategory, the legacy identity of the group the channel was opened from: true for
     * the favourites.
     */
    public boolean isFavorites() {
        return favorites;
    }

    public String getLogo() {
        return logo;
    }

    public String getUrl() {
        return url;
    }

    public String getEpgId() {
        return epgId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public PlayerSettings getSettings() {
        return settings;
    }
}
