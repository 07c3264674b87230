/*
 * Keeps an optional empty view and progress view, both placed beside the list in its parent, in
 * step with the adapter's item count and a progress flag. A data observer on the current adapter
 * reruns updateViews on whole-set changes, inserts and removes. Showing progress hides the empty
 * view. For context menus, it records the adapter position and item id of the row that holds the
 * view that asked, and hands that record back as the menu info.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with an empty view, a progress view and context-menu info for its rows.
 */
public class ImprovedRecyclerView extends RecyclerView {

    private View emptyView;
    private View progressView;
    private boolean progressShown;
    private RecyclerContextMenuInfo contextMenuInfo;

    /**
     * Registered on each adapter given to setAdapter. Only onChanged, inserts and removes are
     * overridden, so other notifications such as moves or item-range changes do not touch the two
     * views.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateViews();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateViews();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateViews();
        }
    };

    public ImprovedRecyclerView(Context context) {
        super(context);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered first, so it can no longer drive the views once it has
        // been replaced.
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateViews();
    }

    public void setEmptyView(View view) {
        emptyView = addSibling(view);
        updateViews();
    }

    public void setProgressView(View view) {
        progressView = addSibling(view);
        updateViews();
    }

    public void showProgress() {
        progressShown = true;
        updateViews();
    }

    public void hideProgress() {
        progressShown = false;
        updateViews();
    }

    /**
     * The view is added to this list's parent only when it has no parent yet and the list already
     * sits in a ViewGroup. Otherwise it is returned unchanged, so a call made before the list is
     * attached leaves the view unadded.
     */
    private View addSibling(View view) {
        if (view.getParent() == null && getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addView(view);
        }
        return view;
    }

    private void updateViews() {
        Adapter adapter = getAdapter();
        // A null adapter counts as empty. Progress takes priority: with 0 items and progressShown
        // false, the empty view is VISIBLE and progress GONE; with progressShown true, progress is
        // VISIBLE and the empty view GONE.
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        if (progressView != null) {
            progressView.setVisibility(progressShown ? VISIBLE : GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(empty && !progressShown ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Returns false, with no menu, when the view is not inside a row of this list. The info is
        // stored before calling super so that getContextMenuInfo returns it while the menu is
        // built; the position can be RecyclerView.NO_POSITION for a row that is not bound.
        View itemView = findContainingItemView(originalView);
        if (itemView == null) {
            return false;
        }
        int position = getChildAdapterPosition(itemView);
        contextMenuInfo = new RecyclerContextMenuInfo(position, getChildItemId(itemView));
        return super.showContextMenuForChild(originalView);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;
        public final long id;

        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.id = id;
        }
    }
}
