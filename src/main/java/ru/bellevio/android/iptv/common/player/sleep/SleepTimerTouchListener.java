package ru.bellevio.android.iptv.common.player.sleep;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the dialog's background, outside the pickers and buttons, closes it.
 */
class SleepTimerTouchListener implements View.OnTouchListener {

    private final SleepTimerDialog dialog;

    SleepTimerTouchListener(SleepTimerDialog dialog) {
        this.dialog = dialog;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch event is consumed; the dialog closes on release only.
        if (event.getAction() == MotionEvent.ACTION_UP)
            dialog.dismissAllowingStateLoss();
        return true;
    }
}
