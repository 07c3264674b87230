/*
 * Base channel row holder that finds the icon, lock icon and title views once and fills them in
 * bind. The icon is loaded through the adapter's ChannelLogoLoader, keyed by the channel key.
 * Clicks report the holder's current adapter position to the item listener.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.ui.ChannelLogoLoader;

/**
 * Базовый холдер канала с названием, иконкой и значком блокировки.
 * При нажатии передаёт позицию слушателю.
 */
public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ImageView channelIcon, lockIcon;
    private final TextView title;
    private final AdapterSource.OnItemClickListener listener;

    public ChannelViewHolder(View itemView, Drawable lockDrawable,
                             AdapterSource.OnItemClickListener itemClickListener) {
        super(itemView);

        channelIcon = itemView.findViewById(R.id.channel_icon);
        lockIcon = itemView.findViewById(R.id.lock_icon);
        // One lock drawable, supplied by the adapter, is set at creation; bind only toggles its
        // visibility.
        lockIcon.setImageDrawable(lockDrawable);
        title = itemView.findViewById(R.id.title);
        listener = itemClickListener;
    }

    protected TextView getTitleView() {
        return title;
    }

    public void bind(String key, String name, String iconUrl, ChannelLogoLoader iconLoader, boolean locked) {
        title.setText(name);

        // The loader receives the channel key along with the URL, so the icon is tied to that
        // channel.
        iconLoader.load(key, iconUrl, channelIcon);

        lockIcon.setVisibility(locked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int position = getAdapterPosition();
        // Position -1 means the row was removed or layout is pending, so the click is ignored.
        if (position >= 0)
            listener.onItemClick(position, v);
    }
}
