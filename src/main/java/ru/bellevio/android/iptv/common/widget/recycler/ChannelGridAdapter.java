/*
 * Grid adapter that inflates square channel cells and binds them from the channel cursor. Each
 * cell's icon container is sized to the launcher's large icon size, read once in the constructor.
 * Binding passes the channel key, display name, icon URL, logo loader and lock flag to the shared
 * ChannelViewHolder.bind.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.util.TintUtils;

public class ChannelGridAdapter extends AdapterSource {
    private final int iconSize;

    public ChannelGridAdapter(Context context, boolean showTitles, ChannelGroup channelGroup) {
        super(context, showTitles, channelGroup);

        // getLauncherLargeIconSize returns a pixel size, which every cell reuses as both the width
        // and the height of its icon.
        iconSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getLauncherLargeIconSize();
    }

    @NonNull
    @Override
    public ChannelViewHolder createViewHolder(@NonNull ViewGroup parent) {
        View view = getInflater().inflate(R.layout.item_channel_grid, parent, false);
        TintUtils.setSelectableBackground(view);
        return new GridViewHolder(view, iconSize, getLockDrawable(), getItemClickListener());
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor c) {
        GridViewHolder gridHolder = (GridViewHolder) holder;
        String key = getChannelKey(c);
        // The key is computed once and used both for the display name and for the logo loader.
        gridHolder.bind(key, getChannelName(key, c), getIconUrl(c), getLogoLoader(), isLocked(c));
    }

    static final class GridViewHolder extends ChannelViewHolder implements View.OnClickListener {

        public GridViewHolder(View itemView, int iconSize,
                              Drawable lockDrawable, AdapterSource.OnItemClickListener itemClickListener) {
            super(itemView, lockDrawable, itemClickListener);
            FrameLayout iconContainer = itemView.findViewById(R.id.icon_container);
            // LinearLayout params are used, so the container's parent must be a LinearLayout;
            // width and height are equal, which gives a square icon area.
            iconContainer.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        }
    }
}
