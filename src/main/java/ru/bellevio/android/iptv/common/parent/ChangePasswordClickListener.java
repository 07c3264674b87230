/*
 * A single shared preference click handler that opens the access-control password dialog.
 */
package ru.bellevio.android.iptv.common.parent;

import android.preference.Preference;

import ru.bellevio.android.iptv.common.preference.AccessControlPinDialogFactory;

/**
 * Opens the dialog that sets a new access-control password, entered twice.
 */
public final class ChangePasswordClickListener implements Preference.OnPreferenceClickListener {
    public static final ChangePasswordClickListener INSTANCE = new ChangePasswordClickListener();

    private ChangePasswordClickListener() {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // PinCodeHelper.emptyListener receives the dialog's outcome, and returning true marks the
        // click as handled.
        AccessControlPinDialogFactory.create(PinCodeHelper.emptyListener, preference.getContext(), true).show();
        return true;
    }
}
