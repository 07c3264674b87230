package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/**
 * The app's icon, display name and version, as the package manager reports them.
 */
public class AppInfo {
    private final Context context;

    public AppInfo(Context context) {
        // Keeps the application context, so holding an AppInfo does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public Drawable getIcon() {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    public CharSequence getName() {
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager());
    }

    /**
     * The version name, or an empty string when the package cannot be read.
     */
    public String getVersion() {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null in the package info; callers always get a string.
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
