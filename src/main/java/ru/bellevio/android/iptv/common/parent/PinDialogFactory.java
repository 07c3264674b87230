/*
 * Builds the parental PIN dialog as a ParentalPinDialog, whose PIN storage is the parental-control
 * PIN. The initPinCode flag picks the mode set: true gives a set holding only INIT_PIN_CODE, and
 * false gives an empty set, which means the dialog checks the PIN.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import ru.bellevio.android.iptv.common.util.PinCodeStorage;

import java.util.EnumSet;

/**
 * The parental PIN dialog: it checks the PIN, or with initPinCode sets a new one.
 */
public final class PinDialogFactory {

    private PinDialogFactory() {
    }

    public static PinCodeDialogFragment create(PinCodeHelper.PinCodeDialogListener listener, Context context,
                                               boolean initPinCode) {
        return PinCodeDialogFragment.newInstance(listener, context, new ParentalPinDialog(), initPinCode
                ? EnumSet.of(PinCodeDialogFragment.PinCodeMode.INIT_PIN_CODE)
                : EnumSet.noneOf(PinCodeDialogFragment.PinCodeMode.class));
    }

    public static class ParentalPinDialog extends PinCodeDialogFragment {
        @Override
        protected PinCodeStorage getPinStorage() {
            // A new storage object is made on each call, built on the fragment's current context.
            return new ParentalControl.PinCode(getContext());
        }
    }
}
