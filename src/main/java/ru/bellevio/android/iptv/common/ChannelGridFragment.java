/*
 * Grid form of the channel list: one ChannelGridAdapter for the fragment's category, laid out by a
 * grid manager that fits as many columns as the channel_grid_width dimension allows.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;
import ru.bellevio.android.iptv.common.widget.recycler.AutoFitGridLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelGridAdapter;

/**
 * Channels of one group as a grid of launcher-size icons.
 */
public class ChannelGridFragment extends ChannelsRecyclerFragment {

    private ChannelGridAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance rather than per view, so the adapter outlives a
        // rebuilt view.
        adapter = new ChannelGridAdapter(getActivity(), true, getCategory());
    }

    @Override
    protected void setupRecyclerView(RecyclerView recyclerView) {
        // The column width is the dimension converted to pixels.
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(getContext(),
                getResources().getDimensionPixelSize(R.dimen.channel_grid_width)));
    }

    @Override
    public AppPreferences.LayoutType getLayoutType() {
        return AppPreferences.LayoutType.Grid;
    }

    @Override
    public AdapterSource getAdapter() {
        return adapter;
    }
}
