package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import ru.bellevio.android.iptv.common.parent.PinCodeHelper;

/**
 * The settings screen: the entries that open other screens ask for the access-control password,
 * and the parental-control entry for the parental PIN, while one is set.
 */
public abstract class IptvPreferenceActivity extends AppCompatPreferenceActivity {

    protected abstract void loadPreferences(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Installed on each resume, as a password or PIN may have been set in a screen opened from here.
        PreferenceScreen screen = getPreferenceScreen();
        // Preferences without an intent open no screen and get no lock; the parental-control entry
        // gets its own lock below.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference.getIntent() != null && !"parental_control".equals(preference.getKey())) {
                PinCodeHelper.setAccessControlLock(this, preference, true);
            }
        }
        PinCodeHelper.setParentalControlLock(this, screen.findPreference("parental_control"));
    }
}
