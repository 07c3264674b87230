/*
 * Application-wide registry for the shared IPTV code. It maps screen roles to this package's
 * activities, with the channel list also acting as the main activity and the shared VideoActivity
 * handling playback. It reports a single playlist and supplies the parental-control settings
 * resource.
 */
package ru.net.dalsavik.tv;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class DalsavikTvApplication extends IptvApplication {

    /**
     * These getters throw, so shared code must never ask this build for a theme or TV activity.
     */
    @Override
    public int getThemeResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getCategoryActivityClass() {
        return CategoryActivity.class;
    }

    @Override
    public Class getChannelsActivityClass() {
        return ChannelsActivity.class;
    }

    @Override
    public int getPlaylistCount() {
        // ChannelsActivity adds one to this value when it picks the slot for saving its playlist.
        return 1;
    }

    @Override
    public int getParentalControlSettingsResId() {
        return R.xml.parental_control_settings;
    }

    @Override
    public Class getMainActivityClass() {
        return ChannelsActivity.class;
    }

    @Override
    public Class getTvActivityClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getVideoActivityClass() {
        return VideoActivity.class;
    }
}
