package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The global parental-control switch, stored under "parental_control_enabled", and the unlock of
 * the running session: once the PIN has been given, locked channels and categories stay open
 * until parental control is switched on again.
 */
public class ParentLock {
    public static final String KEY_ENABLED = "parental_control_enabled";

    private final SharedPreferences preferences;
    private boolean enabled;
    private boolean unlocked;

    public ParentLock(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        refresh();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        unlocked = false;
        preferences.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void markUnlocked() {
        unlocked = true;
    }

    /**
     * Reads the switch again, after the preferences were changed elsewhere (a reset, an import).
     */
    public void refresh() {
        enabled = preferences.getBoolean(KEY_ENABLED, false);
    }
}
