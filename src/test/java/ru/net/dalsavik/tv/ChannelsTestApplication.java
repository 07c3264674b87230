package ru.net.dalsavik.tv;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.IptvApplication;

/**
 * DalsavikTvApplication's wiring for the tests while that class is not in the build (its video
 * player screen is not yet); the same answers but the player's.
 */
public class ChannelsTestApplication extends IptvApplication {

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
        throw new UnsupportedOperationException();
    }
}
