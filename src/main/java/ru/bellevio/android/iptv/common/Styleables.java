package ru.bellevio.android.iptv.common;

import free.shams.tv.R;

/**
 * Attribute sets read by index; the attributes' names sort in the order of the indexes, so aapt
 * gives them ascending ids as obtainStyledAttributes needs.
 */
public class Styleables {
    /**
     * 0 initialValue, 1 maxValue, 2 maxValueKey, 3 minValue, 4 minValueKey.
     */
    public static final int[] NUMBER_PICKER_PREFERENCE = R.styleable.NumberPickerPreference;
}
