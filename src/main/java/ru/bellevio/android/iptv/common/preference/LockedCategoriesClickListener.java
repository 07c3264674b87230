/*
 * Forwards a preference click to the owning ParentControlPreferenceActivity and returns its
 * result, which tells the framework whether the click was handled.
 */
package ru.bellevio.android.iptv.common.preference;

import android.preference.Preference;

public final class LockedCategoriesClickListener implements Preference.OnPreferenceClickListener {
    private final ParentControlPreferenceActivity activity;

    public LockedCategoriesClickListener(ParentControlPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return activity.onLockedCategoriesClick(preference);
    }
}
