package ru.bellevio.android.iptv.common.player;

import androidx.lifecycle.Observer;

/**
 * A changed setting may change the player's menu (the Cast button, the clock), so the menu is
 * built again.
 */
class SettingsObserver implements Observer<Object> {

    private final VideoActivity activity;

    SettingsObserver(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object key) {
        // The key is not looked at: any setting change rebuilds the whole menu.
        activity.supportInvalidateOptionsMenu();
    }
}
