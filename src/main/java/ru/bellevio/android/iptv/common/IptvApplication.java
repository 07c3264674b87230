package ru.bellevio.android.iptv.common;

import android.app.Application;
import android.content.Context;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.AppInfo;

/**
 * The shared code's view of the app: each build names its screens, themes and settings here.
 */
public abstract class IptvApplication extends Application {
    public static IptvApplication getInstance(Context context) {
        // Valid only while the application class of the build extends IptvApplication.
        return (IptvApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // After super.onCreate, so the container is attached to an initialised application.
        AppContainer.getInstance().attach(this);
    }

    public AppInfo getAppInfo() {
        // A new AppInfo on each call.
        return new AppInfo(this);
    }

    /**
     * The id of the playlist shown, -1 while there is none.
     */
    public int getPlaylistId() {
        // The manager's long id is narrowed to int here.
        return (int) AppContainer.getInstance().getPlaylistManager().getCurrentPlaylistId();
    }

    /**
     * The screen that opens a playlist given as an ACTION_VIEW address; by default the channels
     * screen.
     */
    public Class getPlaylistActivityClass() {
        return getChannelsActivityClass();
    }

    /**
     * The access-control settings screen, the same in every build.
     */
    public int getAccessControlPreferencesXml() {
        return R.xml.access_control_settings;
    }

    /**
     * The screen that sets up a proxy; this build has none.
     */
    public Class getProxySetupActivityClass() {
        throw new UnsupportedOperationException();
    }

    public abstract int getThemeResId();

    public abstract Class getCategoryActivityClass();

    public abstract Class getChannelsActivityClass();

    public abstract int getPlaylistCount();

    public abstract int getParentalControlSettingsResId();

    public abstract Class getMainActivityClass();

    public abstract Class getTvActivityClass();

    public abstract Class getVideoActivityClass();
}
