/*
 * Sizes the left and right decor frames to the cutout's safe insets on each insets pass, and sets
 * a width to 0 when there is no cutout.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Sizes the left and right decors over a display cutout, so the controls stay clear of it.
 */
class WindowInsetsListener implements OnApplyWindowInsetsListener {

    private final FrameLayout left;
    private final FrameLayout right;

    WindowInsetsListener(FrameLayout left, FrameLayout right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        setWidth(left, cutout != null ? cutout.getSafeInsetLeft() : 0);
        setWidth(right, cutout != null ? cutout.getSafeInsetRight() : 0);
        // The insets are returned as received, not consumed.
        return insets;
    }

    private static void setWidth(FrameLayout decor, int width) {
        ViewGroup.LayoutParams params = decor.getLayoutParams();
        // setLayoutParams asks for a new layout, so it is called only when the width really
        // changes, not on every insets pass.
        if (params.width != width) {
            params.width = width;
            decor.setLayoutParams(params);
        }
    }
}
