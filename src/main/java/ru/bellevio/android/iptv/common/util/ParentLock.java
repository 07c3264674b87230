package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The global parental-control switch, and the unlock of the running session: once the PIN has
 * been given, locked channels and categories stay open until parental control is switched on again.
 */
public class ParentLock {
    private final SharedPreferences preferences;
    // Kept in a field: the preferences hold their listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, key) -> {
        if (PreferenceKeys.PARENTAL_CONTROL_ENABLED.equals(key)) refresh();
    };
    private boolean enabled;
    private boolean unlocked;

    public ParentLock(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered before the first read, so a change made after construction is picked up.
        preferences.registerOnSharedPreferenceChangeListener(listener);
        refresh();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Switching either way ends the session unlock, so the PIN is asked for again.
        unlocked = false;
        preferences.edit().putBoolean(PreferenceKeys.PARENTAL_CONTROL_ENABLED, enabled).apply();
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void markUnlocked() {
        unlocked = true;
    }

    /**
     * Reads the switch again; runs by itself when the preference changes, as on an access-control
     * reset.
     */
    public void refresh() {
        // Leaves the session unlock as it is; only setEnabled clears it. Off when nothing is
        // stored.
        enabled = preferences.getBoolean(PreferenceKeys.PARENTAL_CONTROL_ENABLED, false);
    }
}
