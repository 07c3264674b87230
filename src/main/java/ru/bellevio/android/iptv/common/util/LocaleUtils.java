/*
 * Turns locale codes such as "en" or "pt_BR" into names written in each locale's own language, and
 * applies the locale saved in preferences to a context. Codes listed in the special_locale_codes
 * array skip parsing and take the name at the same index in special_locale_names. The preference
 * value "default" means no override.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import free.shams.tv.R;

import lib.iptv.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleUtils {

    /**
     * Example: "fr_CA" is not special, so it parses to Locale("fr", "CA") and yields "Français
     * (Canada)".
     */
    private static String getLocaleDisplayName(String localeString, String[] specialLocaleCodes, String[] specialLocaleNames) {
        for (int i = 0; i < specialLocaleCodes.length; i++) {
            if (specialLocaleCodes[i].equals(localeString)) {
                return specialLocaleNames[i];
            }
        }

        // Parse locale string into Locale.
        Locale locale = parseLocale(localeString);
        // Only strings with no token reach here, such as "" or "___", because StringTokenizer
        // skips empty tokens.
        if (locale == null) throw new IllegalArgumentException("Unknown locale " + localeString);

        StringBuilder sb = new StringBuilder();
        appendCapitalized(sb, locale.getDisplayLanguage(locale));
        String country = locale.getDisplayCountry(locale);
        // Codes with only a language have an empty display country, so no parenthesised part is
        // added.
        if (!StringUtils.isEmpty(country)) {
            sb.append(" (");
            appendCapitalized(sb, country);
            sb.append(')');
        }
        return sb.toString();
    }

    public static String[] getLocaleDisplayNames(Context context, CharSequence[] locales) {
        Resources res = context.getResources();
        // Names are matched to codes by index, so the names array needs at least as many entries
        // as the codes array.
        String[] specialLocaleCodes = res.getStringArray(R.array.special_locale_codes);
        String[] specialLocaleNames = res.getStringArray(R.array.special_locale_names);

        List<String> displayNames = new ArrayList<>(locales.length);
        for (int i = 0; i < locales.length; i++)
            displayNames.add(getLocaleDisplayName(locales[i].toString(), specialLocaleCodes, specialLocaleNames));

        return displayNames.toArray(new String[displayNames.size()]);
    }

    /**
     * Returns null when the "language" preference is unset or "default", which applyLocale treats
     * as "keep the system locale".
     */
    public static Locale getPreferredLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language", "default");
        return "default".equals(language)
                ? null
                : parseLocale(language);
    }

    /**
     * Uses only the first two underscore-separated parts: "en_US_POSIX" becomes Locale("en", "US")
     * and the third part is dropped.
     */
    private static Locale parseLocale(String localeString) {
        StringTokenizer tokens = new StringTokenizer(localeString, "_");
        if (tokens.hasMoreTokens()) {
            String language = tokens.nextToken();
            if (tokens.hasMoreTokens()) {
                String country = tokens.nextToken();
                return new Locale(language, country);
            } else {
                return new Locale(language);
            }
        }
        return null;
    }

    /**
     * An empty string appends nothing; otherwise only the first char is uppercased and the rest is
     * kept as it is.
     */
    private static void appendCapitalized(StringBuilder toBuilder, String string) {
        if (string.length() != 0) {
            toBuilder.append(Character.toUpperCase(string.charAt(0)));
            toBuilder.append(string.substring(1));
        }
    }

    /**
     * This also sets the JVM default locale. From Android N it returns a new context built from a
     * copy of the configuration; below N it updates the given context's resources in place and
     * returns that same context, so callers must use the returned value.
     */
    public static Context applyLocale(Context context, Configuration configuration) {
        Locale preferredLocale = getPreferredLocale(context);
        if (preferredLocale != null) {
            Locale.setDefault(preferredLocale);

            Configuration config = new Configuration(configuration);

            config.setLocale(preferredLocale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.createConfigurationContext(config);
            } else {
                Resources res = context.getResources();
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return context;
    }
}
