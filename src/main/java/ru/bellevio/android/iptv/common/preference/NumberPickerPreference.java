/*
 * Integer preference edited in a number-picker dialog. Bounds and the default come from XML
 * attributes. The bounds can instead be read from other integer preferences, named by maxValueKey
 * and minValueKey, each time the dialog opens. The picker is created in onCreateDialogView and
 * then used by onDialogClosed and the key listener, so those only work once the dialog view
 * exists. The value is persisted only when the dialog closes positively.
 */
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

import ru.bellevio.android.iptv.common.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    private final int maxValue;
    private final int minValue;
    private final int initialValue;
    private String maxValueKey;
    private String minValueKey;
    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The picker's max is 5 if unset.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, 0, 0);
        this.maxValueKey = ta.getString(R.styleable.NumberPickerPreference_maxValueKey);
        this.minValueKey = ta.getString(R.styleable.NumberPickerPreference_minValueKey);
        this.maxValue = ta.getInt(R.styleable.NumberPickerPreference_maxValue, 5);
        this.minValue = ta.getInt(R.styleable.NumberPickerPreference_minValue, 0);
        // The default value falls back to the resolved minimum, which is 0 when neither attribute
        // is given.
        this.initialValue = ta.getInt(R.styleable.NumberPickerPreference_initialValue, minValue);
        ta.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        int max = maxValue;
        int min = minValue;
        // Keyed bounds are read fresh on each dialog open; if a key has no stored value, the XML
        // bound is used instead.
        if (maxValueKey != null) {
            max = getSharedPreferences().getInt(maxValueKey, maxValue);
        }
        if (minValueKey != null) {
            min = getSharedPreferences().getInt(minValueKey, minValue);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_number_picker, null);
        picker = view.findViewById(R.id.number_picker);
        picker.setMaxValue(max);
        picker.setMinValue(min);
        // Shows the persisted value, or initialValue if nothing has been stored yet.
        picker.setValue(getPersistedInt(initialValue));
        // Without wrapping, the wheel stops at min and max instead of cycling around.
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
            // Cancelling leaves the stored value unchanged.
            persistInt(picker.getValue());
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only key-down events are handled, so each press moves exactly one step.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                switch (keyCode) {
                    // D-pad up lowers the value by one and D-pad down raises it by one; every
                    // other key is passed on unhandled.
                    case KeyEvent.KEYCODE_DPAD_UP:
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
