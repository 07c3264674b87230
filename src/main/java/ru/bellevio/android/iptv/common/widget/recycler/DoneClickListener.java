package ru.bellevio.android.iptv.common.widget.recycler;

import android.view.View;

/**
 * Done on the manual sort hint: ends drag mode.
 */
public class DoneClickListener implements View.OnClickListener {

    private final ManualSortController controller;

    public DoneClickListener(ManualSortController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        // Drag mode lives in the adapter's flag, so clearing it is all Done has to do.
        controller.adapter.setManualSortEnabled(false);
    }
}
