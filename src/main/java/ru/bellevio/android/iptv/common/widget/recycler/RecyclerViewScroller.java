/*
 * Scrolls a RecyclerView to an adapter position in one of three ways, chosen by the two flags and
 * the type of the layout manager.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Brings a position into view, smoothly or at once, optionally as the first visible row.
 */
public class RecyclerViewScroller {

    private final RecyclerView recyclerView;

    public RecyclerViewScroller(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void scrollToPosition(int position, boolean smooth, boolean toTop) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // toTop wins over smooth, but only with a LinearLayoutManager: offset 0 puts the row's top
        // at the list's top, with no animation. Any other manager falls back to the smooth or the
        // instant scroll, which only bring the row into view.
        if (toTop && layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else if (smooth) {
            recyclerView.smoothScrollToPosition(position);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }
}
