/*
 * Stores and checks the access-control password through the parent PinCode logic, under the
 * ACCESS_CONTROL_PIN_CODE key; hasPassword and setPassword only forward to isSet and setPinCode.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;

import ru.bellevio.android.iptv.common.parent.ParentalControl;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;

/**
 * The access-control password, kept in the default preferences.
 */
public class AccessControlHelper extends ParentalControl.PinCode {

    private AccessControlHelper(Context context) {
        super(context, PreferenceKeys.ACCESS_CONTROL_PIN_CODE);
    }

    public static AccessControlHelper getInstance(Context context) {
        // A fresh helper is built on each call over the application context, so no Activity
        // context is retained.
        return new AccessControlHelper(context.getApplicationContext());
    }

    public boolean hasPassword() {
        return isSet();
    }

    public void setPassword(Context context, String password) {
        setPinCode(context, password);
    }
}
