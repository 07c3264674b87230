/*
 * Settings screen that loads all of its preferences from the settings XML resource.
 */
package ru.net.dalsavik.tv;

import android.os.Bundle;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.IptvPreferenceActivity;

public class SettingsActivity extends IptvPreferenceActivity {
    public static final int DEFAULT_POSITION = 0;

    @Override
    protected void loadPreferences(Bundle savedInstanceState) {
        addPreferencesFromResource(R.xml.settings);
    }
}
