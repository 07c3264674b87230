/*
 * Shows channels as a grid of tiles: it reports the Tile layout type, builds a ChannelTileAdapter
 * for the fragment's category in onCreate, and returns that one adapter both as the tile source
 * and as the list adapter. setupRecyclerView gives the list even padding on every side and a grid
 * layout manager sized from the tile width dimension.
 */
package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;
import ru.bellevio.android.iptv.common.widget.recycler.AutoFitGridLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelTileAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.TileSource;

public class ChannelTileFragment extends ChannelListFragment {

    /**
     * Created in onCreate, so getTileSource and getAdapter return null before that runs.
     */
    private ChannelTileAdapter adapter;

    @Override
    public AppPreferences.LayoutType getLayoutType() {
        return AppPreferences.LayoutType.Tile;
    }

    @Override
    public TileSource getTileSource() {
        return adapter;
    }

    @Override
    protected void setupRecyclerView(RecyclerView recyclerView) {
        // Declares that the list's own size does not change with its adapter contents, so item
        // changes need not resize the RecyclerView.
        recyclerView.setHasFixedSize(true);

        int padding = getResources().getDimensionPixelSize(R.dimen.channel_tile_padding);
        recyclerView.setPadding(padding, padding, padding, padding);

        int widthLimit = getResources().getDimensionPixelSize(R.dimen.channel_tile_width);
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(getContext(), widthLimit));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ChannelTileAdapter(getActivity(), true, getCategory());
    }

    @Override
    public AdapterSource getAdapter() {
        return adapter;
    }
}
