/*
 * Number picker that swaps its background with its selected state and takes key events only while
 * selected. setSelected refreshes the background, and dispatchKeyEvent gates on isSelected.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.TintUtils;

/**
 * Picker, который обрабатывает нажатия клавиш только в выбранном состоянии.
 */
public class SelectableNumberPicker extends NumberPicker {

    public SelectableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public SelectableNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateBackground();
    }

    private void updateBackground() {
        setBackgroundResource(isSelected() ? R.drawable.selectable_list_item_background_tv
                : R.drawable.selectable_list_item_background);
        TintUtils.setSelectableBackground(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false while unselected leaves the key unhandled, so it propagates to the
        // parent, for example for focus navigation.
        if (!isSelected())
            return false;
        super.dispatchKeyEvent(event);
        // Once selected, every key is reported as consumed, whatever the superclass did with it.
        return true;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        updateBackground();
    }
}
