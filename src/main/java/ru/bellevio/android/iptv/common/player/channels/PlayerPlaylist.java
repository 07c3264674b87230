package ru.bellevio.android.iptv.common.player.channels;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import ru.bellevio.android.iptv.common.ChannelListFragment;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * The row chosen in the player's channel list (not yet played): found by channel number,
 * scrolled to and focused for the remote.
 */
public class PlayerPlaylist {

    private final ChannelListFragment fragment;
    /**
     * NO_POSITION until select() is called.
     */
    private int selected = RecyclerView.NO_POSITION;

    public PlayerPlaylist(ChannelListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The row of the channel with this number, or -1 (also while the list is not created yet).
     */
    public int findPosition(int number) {
        AdapterSource adapter = fragment.getAdapter();
        // A linear walk; when two rows share a number, the first one wins.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            Cursor c = adapter.getCursorAt(i);
            // Rows without a cursor are skipped.
            if (c != null && adapter.getChannelNumber(c) == number)
                return i;
        }
        return -1;
    }

    public void select(int position) {
        selected = position;
        RecyclerView list = fragment.getRecyclerView();
        // Without a list view yet, the row is remembered but not scrolled to.
        if (list != null)
            list.scrollToPosition(position);
    }

    /**
     * Moves the focus to the chosen row; false when it is not on screen.
     */
    public boolean focusSelected() {
        RecyclerView list = fragment.getRecyclerView();
        RecyclerView.ViewHolder holder = list != null ? list.findViewHolderForAdapterPosition(selected) : null;
        // Only a row laid out on screen has a holder. Right after select() the scroll may not be
        // laid out yet, so this can be false.
        return holder != null && holder.itemView.requestFocus();
    }
}
