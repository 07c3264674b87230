package ru.bellevio.android.iptv.common.parent;

import android.preference.Preference;

/**
 * Opens the dialog that sets a new parental PIN, entered twice.
 */
public final class ChangePinCodeListener implements Preference.OnPreferenceClickListener {
    public static final ChangePinCodeListener INSTANCE = new ChangePinCodeListener();

    private ChangePinCodeListener() {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // true opens the dialog to set a new PIN, with nothing to run afterwards. Returning true
        // marks the click handled.
        PinDialogFactory.create(PinCodeHelper.emptyListener, preference.getContext(), true).show();
        return true;
    }
}
