/*
 * Builds the access-control password dialog. create forwards to PasswordDialog, which picks the
 * dialog's PinCodeMode set and points its storage at AccessControlHelper, so the dialog reads and
 * writes the same value that hasPassword checks.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;

import ru.bellevio.android.iptv.common.parent.PinCodeDialogFragment;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.util.PinCodeStorage;

import java.util.EnumSet;

/**
 * The access-control password dialog: it checks the password, or with initPassword sets a new one.
 */
public final class AccessControlPinDialogFactory {

    private AccessControlPinDialogFactory() {
    }

    public static PinCodeDialogFragment create(PinCodeHelper.PinCodeDialogListener listener, Context context,
                                               boolean initPassword) {
        return PasswordDialog.create(listener, context, initPassword);
    }

    public static class PasswordDialog extends PinCodeDialogFragment {
        static PinCodeDialogFragment create(PinCodeHelper.PinCodeDialogListener listener, Context context,
                                            boolean initPassword) {
            // TEXT_PASSWORD is always present, so input is a text password; INIT_PIN_CODE is added
            // only when initPassword is true.
            return newInstance(listener, context, new PasswordDialog(), initPassword
                    ? EnumSet.of(PinCodeMode.INIT_PIN_CODE, PinCodeMode.TEXT_PASSWORD)
                    : EnumSet.of(PinCodeMode.TEXT_PASSWORD));
        }

        @Override
        protected PinCodeStorage getPinStorage() {
            // Resolved on each call from the fragment's current context rather than cached.
            return AccessControlHelper.getInstance(getContext());
        }
    }
}
