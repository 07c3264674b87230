/*
 * Vertical channel list whose rows show the name, icon, lock, current programme and an optional
 * "more" button. Binding goes through bindItem, which fills the base row, then runs bindEpg;
 * bindEpg in turn calls updateEpg, which decides whether the more button is visible. Clicks on the
 * more button go to the listener set by setClickListener, and all other clicks go to the base
 * holder listener. Dragging for manual sorting is limited to the up and down directions.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import lib.core.playlist.util.PlaylistFeatures;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class ChannelListAdapter extends TileSource {

    private AdapterSource.OnItemClickListener clickListener;

    public ChannelListAdapter(Context context, boolean showTitles, ChannelGroup channelGroup,
                              boolean openFirstChannel) {
        super(context, showTitles, false, channelGroup, openFirstChannel);
    }

    /**
     * Precedence makes the last clause (non-empty EPG) or (playlist options for this channel). The
     * button is therefore shown only with a listener and a current playlist, plus either of those
     * two.
     */
    static boolean shouldShowMoreButton(ChannelListAdapter adapter,
                                        @Nullable EpgInfo epg, Cursor channel) {
        Playlist playlist = AppContainer.getInstance().getCurrentPlaylist();

        return adapter.clickListener != null &&
                playlist != null &&
                (epg != null && !epg.isEmpty() || PlaylistFeatures.hasOptions(playlist, getChannel(channel)));
    }

    @Override
    @NonNull
    public ChannelViewHolder createViewHolder(@NonNull ViewGroup parent) {
        View view = getInflater().inflate(R.layout.item_channel_list, parent, false);
        return new ListViewHolder(view, getLockDrawable(), getItemClickListener());
    }

    public void bindItem(final ListViewHolder holder, Cursor c) {
        String key = getChannelKey(c);
        int position = c.getPosition();
        EpgInfo epg = getEpg(position);

        holder.bind(key, getChannelName(key, c), getIconUrl(c), getLogoLoader(), isLocked(c));
        holder.bindEpg(epg, c);

        // The more button's selected state comes from the listener each bind, so recycled rows
        // don't keep another channel's highlight.
        holder.moreButton.setSelected(clickListener != null &&
                clickListener.isItemSelected(c, holder.moreButton));

    }

    public void setClickListener(AdapterSource.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindItem((ListViewHolder) holder, cursor);
    }

    @Override
    public int getDragDirections() {
        // The list is reordered only vertically.
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    }

    /**
     * Row holder that adds a more button to the programme row and registers itself as that
     * button's click handler.
     */
    public class ListViewHolder extends ProgramViewHolder implements View.OnClickListener {

        private final TextView moreButton;

        ListViewHolder(View itemView, Drawable lockDrawable, AdapterSource.OnItemClickListener itemClickListener) {
            super(itemView, lockDrawable, itemClickListener);

            moreButton = itemView.findViewById(R.id.more_button);
            // Index 1 of getCompoundDrawables is the top drawable; it is tinted and put back in
            // the same top slot.
            moreButton.setCompoundDrawablesWithIntrinsicBounds(null,
                    TintUtils.tintDrawable(moreButton.getCompoundDrawables()[1], moreButton.getContext()), null, null);
            moreButton.setOnClickListener(this);

            TintUtils.setSelectableBackground(itemView);
            TintUtils.setSelectableBackground(moreButton);
            // The tag lets code that only has the row view recover this holder.
            itemView.setTag(this);

        }

        @Override
        protected void updateEpg(@Nullable EpgInfo epg, Cursor channel) {
            // Called from bindEpg after the programme views are set, so visibility follows the
            // current EPG and playlist.
            moreButton.setVisibility(shouldShowMoreButton(ChannelListAdapter.this,
                    epg, channel) ? View.VISIBLE : View.GONE);
        }

        public boolean clickMoreButton() {
            // A hidden button returns false rather than firing its listener.
            if (moreButton.isShown()) {
                return moreButton.performClick();
            } else
                return false;
        }

        public void setItemSelected(boolean selected) {
            // Selecting a row view also selects its children, so the more button's own state is
            // saved first and restored afterwards.
            boolean moreButtonSelected = moreButton.isSelected();
            itemView.setSelected(selected);
            moreButton.setSelected(moreButtonSelected);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition is -1 for a row being removed or awaiting layout, so such clicks
            // are dropped.
            if (position >= 0) {
                // Row clicks, or any click when no more-button listener is set, fall back to the
                // base holder's item listener.
                if (v != moreButton || clickListener == null)
                    super.onClick(v);
                else {
                    clickListener.onItemClick(position, v);
                }
            }
        }
    }
}
