/*
 * Shows the video player settings from the player_settings XML. On devices without
 * picture-in-picture, it swaps the background-play list's title, dialog title, entries and values
 * for variants without a PiP choice. NPSecureUtils.s runs before super.onCreate.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;
import android.preference.ListPreference;

import free.shams.tv.R;

import np.NPSecureUtils;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.util.DeviceUtils;

public class VideoPlayerPreferenceActivity extends AppCompatPreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NPSecureUtils.s(this);
        super.onCreate(savedInstanceState);

        setTitle(R.string.preference_video_player);
        addPreferencesFromResource(R.xml.player_settings);

        // The cast has no null check, so the XML must define a ListPreference keyed
        // "background_play_type".
        ListPreference backgroundPlayType = (ListPreference) getPreferenceScreen().findPreference("background_play_type");
        // fix values if PiP is not supported
        if (!DeviceUtils.isPipSupported(this)) {
            backgroundPlayType.setTitle(R.string.preference_background_play_no_pip);
            backgroundPlayType.setDialogTitle(R.string.preference_background_play_no_pip);
            backgroundPlayType.setEntries(R.array.background_play_type_no_pip_entries);
            backgroundPlayType.setEntryValues(R.array.background_play_type_no_pip_values);
        }
    }

}
