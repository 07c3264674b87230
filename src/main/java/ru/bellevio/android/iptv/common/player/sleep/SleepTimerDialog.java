/*
 * Lets the user choose a sleep-timer delay in hours and five-minute steps, then starts or stops
 * the timer through SleepTimerRegistry. onCreateDialog builds the two pickers and pre-selects them
 * from any running timer's remaining time. Change listeners keep selectedHours and selectedMinutes
 * in step with the pickers, and onStartClicked converts the pair to total minutes. Touch, key and
 * stop handling go to helper listener classes that receive this fragment.
 */
package ru.bellevio.android.iptv.common.player.sleep;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.player.sleep.timer.SleepTimerRegistry;
import ru.bellevio.android.iptv.common.widget.SelectableNumberPicker;

public class SleepTimerDialog extends DialogFragment {

    private int selectedHours;
    /**
     * Holds minutes, not the picker index; the minutes picker listener converts an index to
     * minutes by multiplying by five.
     */
    private int selectedMinutes;

    /**
     * Picker values are indices from 0 to maxValue, and each label is index×multiplier plus the
     * suffix, so minutes index 3 shows 15. The embedded text field gets no cursor and no focus, so
     * the value cannot be typed or focused directly.
     */
    private void setupPicker(SelectableNumberPicker picker, int maxValue, int multiplier,
                                    String suffix) {
        picker.setMaxValue(maxValue);
        picker.setMinValue(0);
        List<String> displayedValues = new ArrayList<>(maxValue);
        for (int i = 0; i <= maxValue; i++)
            displayedValues.add(String.valueOf(i * multiplier) + suffix);

        picker.setDisplayedValues(displayedValues.toArray(new String[0]));
        picker.setFocusable(true);

        EditText pickerInput = picker.findViewById(R.id.numberpicker_input);
        pickerInput.setCursorVisible(false);
        pickerInput.setFocusable(false);
        pickerInput.setFocusableInTouchMode(false);
    }

    public void onStartClicked(View aView) {
        // One hour and 15 minutes gives 1×60+15 = 75 minutes.
        SleepTimerRegistry.start(selectedHours * 60 + selectedMinutes);
        dismissAllowingStateLoss();
    }

    @SuppressLint("InflateParams")
    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle aSavedInstanceState) {

        Activity activity = requireActivity();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_sleep_timer, null);

        SelectableNumberPicker hoursPicker = view.findViewById(R.id.hours_picker);
        SelectableNumberPicker minutesPicker = view.findViewById(R.id.minutes_picker);
        setupPicker(hoursPicker, 23, 1, getString(R.string.hour_abbr));
        // The minutes picker has 12 entries, from 0 to 55 in steps of five.
        setupPicker(minutesPicker, 11, 5, getString(R.string.minute_abbr));

        long remainingSeconds = SleepTimerRegistry.getRemainingSeconds();
        // Zero remaining seconds counts as no running timer, and both pickers are left at 0.
        if (remainingSeconds != 0) {
            long remainingMinutes = remainingSeconds / 60;
            int hours = (int) (remainingMinutes / 60);
            selectedMinutes = (int) (remainingMinutes % 60);
            if (selectedMinutes > 0) {
                // Dividing by five to position it in right place.
                int sel = Math.round(selectedMinutes / 5f);
                // Both 58 and 59 minutes round to 12, which is past the last index 11, so the
                // value carries into an extra hour with 0 minutes.
                if (sel == 12) {
                    hours++;
                    sel = 0;
                    selectedMinutes = 0;
                }

                minutesPicker.setValue(sel);
            }

            selectedHours = hours;
            if (selectedHours > 0)
                hoursPicker.setValue(selectedHours);
        }

        hoursPicker.setOnValueChangedListener((picker, oldVal, newVal) -> selectedHours = newVal);
        // The minutes listener stores real minutes: index 7 stores 35.
        minutesPicker.setOnValueChangedListener((picker, oldVal, newVal) -> selectedMinutes = newVal * 5);

        view.setOnTouchListener(new SleepTimerTouchListener(this));

        Button startButton = view.findViewById(R.id.start_button);
        startButton.setOnClickListener(this::onStartClicked);

        Button stopButton = view.findViewById(R.id.stop_button);
        stopButton.setOnClickListener(new SleepTimerStopListener(this));

        Dialog dialog = new Dialog(activity, R.style.NotCloseableTransparentDialog);
        dialog.setContentView(view);
        dialog.setOnKeyListener(new SleepTimerKeyListener(this));

        return dialog;
    }
}
