/*
 * Builds a fragment's list in code instead of from a layout. onCreateView wraps one
 * ImprovedRecyclerView in a FrameLayout and hands it to setupRecyclerView before returning, so a
 * subclass can pick its layout manager there.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

/**
 * Fragment whose view is one list, with room beside it for the list's empty and progress views.
 */
public abstract class RecyclerListFragment extends Fragment {

    /**
     * Null until onCreateView has run, and getRecyclerView returns it as it is.
     */
    private ImprovedRecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        recyclerView = new ImprovedRecyclerView(inflater.getContext());
        // RecyclerView saves and restores its scroll state with the view hierarchy only when it
        // has an id, so the list gets a fixed one.
        recyclerView.setId(android.R.id.list);
        root.addView(recyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setupRecyclerView(recyclerView);
        return root;
    }

    /**
     * Sets the layout manager; a vertical list unless overridden.
     */
    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new ImprovedLinearLayoutManager(getContext()));
    }

    public ImprovedRecyclerView getRecyclerView() {
        return recyclerView;
    }
}
