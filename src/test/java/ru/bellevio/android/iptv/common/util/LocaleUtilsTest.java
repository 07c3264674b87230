/*
 * Tests for LocaleUtils: locale codes are shown in their own language, the "language" preference
 * is parsed into a Locale, and applyLocale returns a context configured with it.
 */
package ru.bellevio.android.iptv.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void displayNamesInTheirOwnLanguage() {
        // "default" becomes the "System language" entry, and underscore codes name each locale in
        // its own language, with the country in parentheses.
        assertArrayEquals(new String[]{"System language", "Deutsch (Österreich)", "Français"},
                LocaleUtils.getLocaleDisplayNames(context, new CharSequence[]{"default", "de_AT", "fr"}));
    }

    @Test
    public void preferredLocaleIsAppliedUnlessDefault() {
        // With nothing stored there is no preferred locale, and null means the system's locale is
        // kept.
        assertNull(LocaleUtils.getPreferredLocale(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", "en__GB").commit();
        // The stored value en__GB is read back as language en with country GB.
        assertEquals(new Locale("en", "GB"), LocaleUtils.getPreferredLocale(context));
        // applyLocale returns a context whose configuration lists the preferred locale first.
        Context localized = LocaleUtils.applyLocale(context, context.getResources().getConfiguration());
        Configuration config = localized.getResources().getConfiguration();
        assertEquals(new Locale("en", "GB"), config.getLocales().get(0));
    }
}
