package ru.bellevio.android.iptv.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.Styleables;
import ru.bellevio.android.iptv.common.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    private final int defaultValue;
    private final int minValue;
    private final int initialValue;
    private String valueKey;
    private String minKey;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute indexes follow the NUMBER_PICKER_PREFERENCE array: 0 initial, 1 default
        // (the picker's max, 5 if unset), 2 max-value key, 3 min, 4 min key.
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.NUMBER_PICKER_PREFERENCE, 0, 0);
        this.valueKey = ta.getString(2);
        this.minKey = ta.getString(4);
        this.defaultValue = ta.getInt(1, 5);
        this.minValue = ta.getInt(3, 0);
        this.initialValue = ta.getInt(0, minValue);
        ta.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        int defValue = defaultValue;
        int minVal = minValue;
        // When keys are set, other stored preferences override the configured bounds.
        if (valueKey != null) {
            defValue = getSharedPreferences().getInt(valueKey, defaultValue);
        }
        if (minKey != null) {
            minVal = getSharedPreferences().getInt(minKey, minValue);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_number_picker, null);
        picker = view.findViewById(R.id.number_picker);
        // "defValue" is the picker's upper bound, not the selected value.
        picker.setMaxValue(defValue);
        picker.setMinValue(minVal);
        // The selection is the persisted value, or the initial value when nothing is stored.
        picker.setValue(getPersistedInt(initialValue));
        picker.setWrapSelectorWheel(false);
        EditText pickerInput = picker.findViewById(R.id.numberpicker_input);
        pickerInput.setCursorVisible(false);
        pickerInput.setFocusable(false);
        pickerInput.setFocusableInTouchMode(false);

        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The value is saved only on confirm, so cancelling leaves the stored number
            // unchanged.
            persistInt(picker.getValue());
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so each press steps once rather than twice.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Up lowers the value and down raises it, following the on-screen wheel.
                        // With wrapping off, the picker is left to handle the bounds.
                        picker.setValue(picker.getValue() - 1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        picker.setValue(picker.getValue() + 1);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

}
