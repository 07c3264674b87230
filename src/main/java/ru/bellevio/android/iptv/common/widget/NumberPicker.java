/*
 * Gives each EditText child of the platform picker the app's numberpicker_input id, so the input
 * field can be found by that id. Both constructors apply it after the superclass has built its
 * children.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import free.shams.tv.R;

/**
 * The platform number picker, with its input field under the app's id numberpicker_input.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputId();
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputId();
    }

    private void setInputId() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EditText) {
                getChildAt(i).setId(R.id.numberpicker_input);
            }
        }
    }
}
