/*
 * Dismisses the sleep timer dialog on Back and lets every other key through to default handling.
 */
package ru.bellevio.android.iptv.common.player.sleep;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back closes the dialog; other keys move between the pickers and buttons.
 */
class SleepTimerKeyListener implements DialogInterface.OnKeyListener {

    private final SleepTimerDialog dialog;

    SleepTimerKeyListener(SleepTimerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        if (event.getAction() == KeyEvent.ACTION_UP)
            dialog.dismissAllowingStateLoss();
        // Both the down and up Back events are consumed, with dismissal on the up, so neither
        // reaches other handlers.
        return true;
    }
}
