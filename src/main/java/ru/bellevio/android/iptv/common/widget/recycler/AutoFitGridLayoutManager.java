package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid whose column count is the number of tiles of the given width that fit the list.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private final int tileWidth;

    public AutoFitGridLayoutManager(Context context, int tileWidth) {
        super(context, 1);
        this.tileWidth = tileWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Before the first layout the width is 0, and the current span count is kept. Example:
        // 1000 px of content with 300 px tiles gives 3 columns, and a tile wider than the list
        // still gives 1.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && tileWidth > 0) {
            setSpanCount(Math.max(1, width / tileWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
