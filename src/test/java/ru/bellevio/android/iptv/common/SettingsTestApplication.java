package ru.bellevio.android.iptv.common;

import free.shams.tv.R;

/**
 * The settings part of DalsavikTvApplication, for the tests while that class is not in the build.
 */
public class SettingsTestApplication extends IptvApplication {

    @Override
    public int getThemeResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getCategoryActivityClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getChannelsActivityClass() {
        throw new UnsupportedOperationException();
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
        throw new UnsupportedOperationException();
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
