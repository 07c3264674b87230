/*
 * Tile adapter whose cells show the channel, its current programme and a progress bar. The tile
 * holder grows its own height in its constructor to fit the measured title and description.
 * findClickableView supplies an inner clickable view, styled here. After bindEpg sets the progress
 * bar's visibility, updateEpg limits the title to two lines whenever the progress bar shows.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.tvg.EpgInfo;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class ChannelTileAdapter extends TileSource {

    public ChannelTileAdapter(Context context, boolean showTitles, ChannelGroup channelGroup) {
        super(context, showTitles, false, channelGroup, true);
    }

    @Override
    public ChannelViewHolder createViewHolder(ViewGroup parent) {
        View view = getInflater().inflate(R.layout.item_channel_tile, parent, false);
        return new TileViewHolder(view, getLockDrawable(), getItemClickListener());
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor channel) {
        TileViewHolder tileHolder = (TileViewHolder) holder;
        String key = getChannelKey(channel);
        int position = channel.getPosition();
        EpgInfo epg = getEpg(position);

        tileHolder.bind(key, getChannelName(key, channel), getIconUrl(channel), getLogoLoader(), isLocked(channel));
        tileHolder.bindEpg(epg, channel);
    }

    @Override
    protected View findClickableView(ChannelViewHolder holder) {
        // The inner clickable_view gets the selectable background, not the whole tile.
        View clickable = holder.itemView.findViewById(R.id.clickable_view);
        TintUtils.setSelectableBackground(clickable);
        return clickable;
    }

    /**
     * Tile holder that adjusts its height once at creation and wraps or truncates the title per
     * bind.
     */
    protected static class TileViewHolder extends ProgramViewHolder implements View.OnClickListener {

        TileViewHolder(View itemView, Drawable lockDrawable, AdapterSource.OnItemClickListener itemClickListener) {
            super(itemView, lockDrawable, itemClickListener);

            // Измеряем размеры
            TextView description = getDescriptionView();
            // measure(0, 0) passes UNSPECIFIED specs, giving the text's natural single-pass height
            // before layout.
            description.measure(0, 0);
            int descriptionHeight = description.getMeasuredHeight();

            TextView title = getTitleView();
            title.measure(0, 0);
            int titleHeight = title.getMeasuredHeight();

            ViewGroup iconContainer = itemView.findViewById(R.id.icon_container);
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) iconContainer.getLayoutParams();
            // The icon block's vertical space includes its bottom margin.
            int iconHeight = layoutParams.height + layoutParams.bottomMargin;

            // A title taller than the icon block pushes content down, so the excess is added, for
            // example title 60, icon 48 plus margin 8, giving 4 extra.
            if (titleHeight > iconHeight)
                descriptionHeight += (titleHeight - iconHeight);

            ViewGroup.LayoutParams tileParams = itemView.getLayoutParams();
            int padding = itemView.getPaddingTop() + itemView.getPaddingBottom() + descriptionHeight;
            // Added to the height already in the layout params: top and bottom padding plus the
            // adjusted description height.
            tileParams.height += padding;
            itemView.setLayoutParams(tileParams);
        }

        @Override
        protected void updateEpg(@Nullable EpgInfo epg, Cursor item) {
            // This relies on bindEpg having already set the progress bar's visibility before
            // calling this hook.
            if (progress.getVisibility() == View.VISIBLE) {
                getTitleView().setMaxLines(2);
                getTitleView().setEllipsize(TextUtils.TruncateAt.END);
            } else {
                getTitleView().setMaxLines(Integer.MAX_VALUE);
                getTitleView().setEllipsize(null);
            }
        }
    }
}
