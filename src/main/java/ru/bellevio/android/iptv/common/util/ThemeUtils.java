/*
 * Applies one of the app's dark or light styles to a context according to the "active_theme"
 * preference, with dark as the default when nothing is saved. Each setter picks the style variant
 * for its kind of screen. A stored value matching neither string leaves the context's theme
 * unchanged.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.preference.PreferenceManager;

import free.shams.tv.R;

public class ThemeUtils {
    public static final int DEFAULT_THEME = 0;

    /**
     * The stored value is compared with string resources, so it must exactly equal the text of
     * theme_value_dark or theme_value_light.
     */
    private static String getActiveTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("active_theme", context.getString(R.string.theme_value_dark));
    }

    public static void setNoActionBarTheme(Context context) {
        String theme = getActiveTheme(context);

        if (theme.equals(context.getString(R.string.theme_value_dark))) {
            context.setTheme(R.style.Theme_IPTV_NoActionBar);
        } else if (theme.equals(context.getString(R.string.theme_value_light))) {
            context.setTheme(R.style.Theme_IPTV_Light_NoActionBar);
        }
    }

    public static void setTheme(Context context) {
        String theme = getActiveTheme(context);

        if (theme.equals(context.getString(R.string.theme_value_dark))) {
            context.setTheme(R.style.Theme_IPTV);
        } else if (theme.equals(context.getString(R.string.theme_value_light))) {
            context.setTheme(R.style.Theme_IPTV_Light);
        }
    }

    public static void setTransparentStatusBarTheme(Context context) {
        String theme = getActiveTheme(context);

        if (theme.equals(context.getString(R.string.theme_value_dark))) {
            context.setTheme(R.style.Theme_IPTV_NoActionBar_TransparentStatusBar);
        } else if (theme.equals(context.getString(R.string.theme_value_light))) {
            context.setTheme(R.style.Theme_IPTV_Light_NoActionBar_TransparentStatusBar);
        }
    }
}
