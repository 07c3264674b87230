package ru.bellevio.android.iptv.common.util;

import android.content.Context;

/**
 * Checks and stores one secret: the parental PIN or the access-control password.
 */
public interface PinCodeStorage {

    /**
     * Compares against the one secret this storage holds.
     */
    boolean checkPinCode(String pinCode);

    /**
     * A null code removes the stored one.
     */
    void setPinCode(Context context, String pinCode);
}
