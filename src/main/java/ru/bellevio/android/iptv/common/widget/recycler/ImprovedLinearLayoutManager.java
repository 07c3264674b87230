package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Vertical linear layout for the app's lists.
 */
public class ImprovedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Behaves as a plain LinearLayoutManager: vertical, not reversed.
     */
    public ImprovedLinearLayoutManager(Context context) {
        super(context);
    }
}
