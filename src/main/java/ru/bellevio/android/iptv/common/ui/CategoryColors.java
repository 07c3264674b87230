package ru.bellevio.android.iptv.common.ui;

import android.graphics.Color;

/**
 * A stable colour per programme category: the same text always gets the same hue, dark enough
 * for white text.
 */
public class CategoryColors {

    public static final CategoryColors Companion = new CategoryColors();

    public int getColor(String text) {
        // The mask clears the sign bit, so the hue is 0 to 359 even for negative hashes. Null text
        // gets hue 0.
        float hue = ((text != null ? text.hashCode() : 0) & 0x7fffffff) % 360;
        return Color.HSVToColor(new float[]{hue, 0.6f, 0.6f});
    }
}
