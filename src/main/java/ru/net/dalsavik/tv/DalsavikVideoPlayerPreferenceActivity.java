/*
 * Video-player settings screen that reuses the shared preference screen but removes the user-agent
 * entry.
 */
package ru.net.dalsavik.tv;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import free.shams.tv.R;

import np.NPSecureUtils;

import ru.bellevio.android.iptv.common.player.VideoPlayerPreferenceActivity;

public class DalsavikVideoPlayerPreferenceActivity extends VideoPlayerPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NPSecureUtils.s(this);
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate, which fills the preference screen; the null check covers
        // a screen without that key.
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final Preference userAgentPreference = preferenceScreen.findPreference(getString(R.string.key_user_agent));
        if (userAgentPreference != null) {
            preferenceScreen.removePreference(userAgentPreference);
        }
    }
}
