package ru.bellevio.android.iptv.common;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.player.channels.PlayerPlaylist;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.TileSource;

/**
 * Channels of one group as a list, with the programme now on air under each name.
 */
public class ChannelListFragment extends ChannelsRecyclerFragment {

    private ChannelListAdapter adapter;
    private final PlayerPlaylist playlist = new PlayerPlaylist(this);
    private Parcelable listState;
    private String playingCategory;
    /**
     * -1 until a playing channel is set; step then starts from the first row.
     */
    private int currentNumber = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ChannelListAdapter(getActivity(), true, getCategory(), false);
        // A row's more button opens the channel's schedule, as the channel menu's EPG item does.
        adapter.setClickListener(new AdapterSource.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                editChannel(position);
            }

            @Override
            public boolean isItemSelected(Cursor cursor, View view) {
                return false;
            }
        });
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

    // In the player's channels panel: the playing channel, switching to the channel next to it,
    // and the list's scroll position across category changes.

    public PlayerPlaylist getPlaylist() {
        return playlist;
    }

    public AdapterSource getChannelAdapter() {
        return adapter;
    }

    public Parcelable getListState() {
        RecyclerView list = getRecyclerView();
        // While the list exists its live scroll state is returned; otherwise the last state handed
        // to setListState.
        return list != null && list.getLayoutManager() != null ? list.getLayoutManager().onSaveInstanceState() : listState;
    }

    /**
     * The scroll position to show once the list is laid out.
     */
    public void setListState(Parcelable state) {
        listState = state;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The stored state is applied once the view exists, since before that there is no layout
        // manager to take it.
        if (listState != null && getRecyclerView().getLayoutManager() != null)
            getRecyclerView().getLayoutManager().onRestoreInstanceState(listState);
    }

    /**
     * The playing channel's category; next and previous step through it when the list shows it.
     */
    public void setCategory(String category) {
        playingCategory = category;
    }

    public void setCurrentNumber(int number) {
        currentNumber = number;
        int position = playlist.findPosition(number);
        // A number not in this list leaves the highlighted row as it was.
        if (position != -1)
            adapter.setPlayingChannel(adapter.getItemId(position));
    }

    public void nextChannel() {
        step(1);
    }

    public void previousChannel() {
        step(-1);
    }

    private void step(int delta) {
        int count = adapter.getItemCount();
        if (count == 0)
            return;
        // A fragment with no category or no category name counts as showing the playing channel's
        // list.
        boolean sameList = getCategory() == null || getCategory().getCategoryName() == null
                || getCategory().getCategoryName().equals(playingCategory);
        int position = sameList ? playlist.findPosition(currentNumber) : -1;
        // Adding count keeps the remainder non-negative, so stepping wraps both ways: with 5 rows,
        // 4 + 1 gives 0 and 0 - 1 gives 4. A channel not found here, or another category, starts
        // at row 0.
        selectPosition(position == -1 ? 0 : (position + delta + count) % count);
    }

    /**
     * Plays the channel at the position, as a tap on it does.
     */
    public void selectPosition(int position) {
        playlist.select(position);
        playChannel(position);
    }
}
