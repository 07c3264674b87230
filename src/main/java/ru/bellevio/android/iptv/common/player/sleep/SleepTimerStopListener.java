/*
 * Cancels the sleep timer through SleepTimerRegistry.stop, which clears the end time and notifies
 * listeners, then closes the dialog.
 */
package ru.bellevio.android.iptv.common.player.sleep;

import android.view.View;

import ru.bellevio.android.iptv.common.player.sleep.timer.SleepTimerRegistry;

/**
 * Stop: the timer is cancelled and the dialog closes.
 */
class SleepTimerStopListener implements View.OnClickListener {

    private final SleepTimerDialog dialog;

    SleepTimerStopListener(SleepTimerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        SleepTimerRegistry.stop();
        dialog.dismissAllowingStateLoss();
    }
}
