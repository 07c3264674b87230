package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.TileSource;

/**
 * Channels of one group as a list, with the programme now on air under each name.
 */
public class ChannelListFragment extends ChannelsRecyclerFragment {

    private ChannelListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ChannelListAdapter(getActivity(), true, getCategory(), false);
    }

    @Override
    public AppPreferences.LayoutType getLayoutType() {
        return AppPreferences.LayoutType.List;
    }

    public TileSource getTileSource() {
        return adapter;
    }

    @Override
    public AdapterSource getAdapter() {
        return adapter;
    }
}
