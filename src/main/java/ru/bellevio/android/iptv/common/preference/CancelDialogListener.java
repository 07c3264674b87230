/*
 * A shared, stateless click listener that only dismisses the dialog it is attached to, whatever
 * button was pressed.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.DialogInterface;

/**
 * Closes the dialog and changes nothing.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    private CancelDialogListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
