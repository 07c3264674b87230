package ru.bellevio.android.iptv.common.loader;

import android.database.Cursor;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;

import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.parent.ParentalControlChannelPlayDecorator;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.player.playback.UrlSchemes;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * Plays the channel at a position of a group, as if it were tapped in the list; a locked channel
 * asks for the PIN first.
 */
public class ChannelOpener {

    /**
     * The position counts from base (1 for the first row); a position past the end opens the first
     * channel. The consumer, if any, gets the stream played, or null when the group is empty.
     */
    public static void open(FragmentActivity activity, PinCodeHost host, long playlistId, int position,
                            ChannelGroup group, int base, Consumer<StreamItem> consumer) {
        CursorLoader loader = AdapterSource.createLoader(activity, playlistId, group, null, null);
        StreamItem item = null;
        // The load runs on the calling thread, and the cursor is closed once the channel is read.
        try (Cursor c = loader.loadInBackground()) {
            // A position before base or past the end fails moveToPosition and falls back to the
            // first row. With base 1, position 3 reads row index 2.
            if (c != null && (c.moveToPosition(position - base) || c.moveToFirst())) {
                ChannelInfo channel = AdapterSource.createChannelInfo(c, group.getCategoryName(), group.isFavorites());
                // An empty group leaves item null, so nothing plays.
                item = UrlSchemes.resolve(activity, activity.getSupportFragmentManager(), channel);
            }
        }
        if (item != null) {
            new ParentalControlChannelPlayDecorator(host).play(item);
        }
        if (consumer != null) {
            consumer.accept(item);
        }
    }
}
