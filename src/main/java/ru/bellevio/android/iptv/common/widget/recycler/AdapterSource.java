/*
 * Binds rows of a channels cursor to view holders and reads channel fields from that cursor. When
 * manual sort is on, getCursorAt maps a shown position through the ManualSortController to a
 * cursor row. Clicks go first to the registered holder listeners in order, and reach the channel
 * click listener only when none of them claims the click. createLoader builds the provider query
 * whose cursor is later passed to swapCursor or changeCursor, which resets the manual positions
 * and redraws the list.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.parent.ParentControl;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.PlayerSettings;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.ui.ChannelLogoLoader;
import ru.bellevio.android.iptv.common.ui.LockIconDrawable;
import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Adapter over a cursor of the provider's channels: reads the channel's columns, dispatches clicks
 * to the holder listeners and the channel listener, and reorders rows by drag in manual sort mode.
 */
public abstract class AdapterSource extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private final boolean showTitles;
    private final ChannelLogoLoader logoLoader;
    private final List<HolderListener> holderListeners = new ArrayList<>();
    private final ManualSortController manualSortController;
    private Drawable lockDrawable;
    /**
     * All reads share this cursor, and getCursorAt moves it, so a Cursor returned from there
     * points at the requested row only until the next move.
     */
    private Cursor cursor;
    private RecyclerView recyclerView;
    private ChannelClickListener channelClickListener;
    private Listener listener;
    private boolean manualSortEnabled;
    private boolean showNumbers;
    /**
     * -1 means that no channel is playing; each row's _id is compared with this value to mark the
     * activated row.
     */
    private long playingChannel = -1;

    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position, View view) {
            // The holder is null while the adapter is detached or the row is off screen, and then
            // holder listeners are skipped.
            RecyclerView.ViewHolder holder = recyclerView == null ? null
                    : recyclerView.findViewHolderForAdapterPosition(position);
            // Iterates over a copy, so a listener may add or remove listeners during a click; the
            // first listener that returns true consumes the click.
            for (HolderListener l : new ArrayList<>(holderListeners)) {
                if (holder != null && l.onHolderClick(holder, view)) {
                    return;
                }
            }
            if (channelClickListener != null) {
                channelClickListener.onChannelClick(position, view);
            }
        }

        @Override
        public boolean isItemSelected(Cursor cursor, View view) {
            return getId(cursor) == playingChannel;
        }
    };

    public AdapterSource(Context context, boolean showTitles, ChannelGroup channelGroup) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.showTitles = showTitles;
        this.logoLoader = ChannelLogoLoader.getInstance(context);
        // The _id column serves as the stable id, which lets RecyclerView keep holders across
        // notifyDataSetChanged.
        setHasStableIds(true);
        manualSortController = new ManualSortController(context, this);
    }

    public abstract ChannelViewHolder createViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    /**
     * The view that takes the row's clicks; the whole row unless overridden.
     */
    protected View findClickableView(ChannelViewHolder holder) {
        return holder.itemView;
    }

    /**
     * Directions a row may be dragged in manual sort mode: any, in a grid.
     */
    public int getDragDirections() {
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ChannelViewHolder holder = createViewHolder(parent);
        View clickable = findClickableView(holder);
        // The holder itself handles clicks; long clicks are handled by the lambda below.
        clickable.setOnClickListener(holder);
        clickable.setOnLongClickListener(v -> {
            for (HolderListener l : new ArrayList<>(holderListeners)) {
                if (l.onHolderLongClick(holder)) {
                    return true;
                }
            }
            // getAdapterPosition can return -1 during a layout change; getCursorAt then returns
            // null, and the long click is not consumed.
            Cursor c = getCursorAt(holder.getAdapterPosition());
            return c != null && channelClickListener != null && channelClickListener.onChannelLongClick(c, v);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Cursor c = getCursorAt(position);
        if (c != null) {
            // Set on every bind, because holders are reused for other channels.
            holder.itemView.setActivated(getId(c) == playingChannel);
            bindViewHolder(holder, c);
            // Each row layout needs a view with the id title, or findViewById returns null here.
            holder.itemView.findViewById(R.id.title).setVisibility(showTitles ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Leaving manual sort detaches the controller while the RecyclerView reference is still
        // set.
        if (manualSortEnabled) {
            setManualSortEnabled(false);
        }
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        Cursor c = getCursorAt(position);
        return c == null ? RecyclerView.NO_ID : getId(c);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The cursor moved to the row shown at the position, or null.
     */
    public Cursor getCursorAt(int position) {
        if (cursor == null || position < 0 || position >= cursor.getCount()) {
            return null;
        }
        // Manual sort keeps its own order of positions, so a shown position is translated into the
        // cursor row it stands for.
        int original = manualSortEnabled ? manualSortController.getOriginalPosition(position) : position;
        // A failed move also yields null.
        return cursor.moveToPosition(original) ? cursor : null;
    }

    public void swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return;
        }
        cursor = newCursor;
        // Positions are reset before notifying, so rows that bind again use the new cursor's
        // order.
        manualSortController.initPositions();
        notifyDataSetChanged();
        // moveToFirst leaves the cursor on row 0, and that first channel's icon address is sent;
        // an empty cursor skips the call.
        if (listener != null && cursor != null && cursor.moveToFirst()) {
            listener.onFileUrlChanged(getIconUrl(cursor));
        }
    }

    public void changeCursor(Cursor newCursor) {
        Cursor old = cursor;
        swapCursor(newCursor);
        // The old cursor is closed only after the swap, so the adapter never holds a closed
        // cursor; swapCursor alone leaves closing to the caller.
        if (old != null && old != newCursor) {
            old.close();
        }
    }

    /**
     * Channels of the group in the playlist, filtered by name, in the group's sort order.
     */
    public Loader<Cursor> createLoader(long playlistId, ChannelGroup group, String filter, String[] projection) {
        return createLoader(context, playlistId, group, filter, projection);
    }

    public static CursorLoader createLoader(Context context, long playlistId, ChannelGroup group,
                                            String filter, String[] projection) {
        // Each ? placeholder is matched by a value added to args in the same order as its clause.
        StringBuilder selection = new StringBuilder("channels.playlist_id=?");
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(playlistId));
        // Favourites are checked first; a group that is neither favourites nor a category lists
        // every channel of the playlist.
        if (group.isFavorites()) {
            selection.append(" AND channels.favorite=1");
        } else if (group.isCategory()) {
            selection.append(" AND channels.category=?");
            args.add(group.getCategoryName());
        }
        if (filter != null && !filter.isEmpty()) {
            // Wildcards on both sides match the filter anywhere in the name; for example, the
            // filter news becomes %news%.
            selection.append(" AND channels.name LIKE ?");
            args.add("%" + filter + "%");
        }
        String order;
        // The favourites group asks for its own sort setting. In manual order, channel number
        // breaks ties between equal sort_order values.
        switch (AppPreferences.get(context).getSortOrder(group.isFavorites())) {
            case Manual:
                order = "channels.sort_order, channels.number";
                break;
            case Name:
                order = "channels.name COLLATE NOCASE";
                break;
            case Url:
                order = "channels.url";
                break;
            default:
                order = "channels.number";
        }
        return new CursorLoader(context, ChannelsProvider.getInstance().getChannelsUri(), projection,
                selection.toString(), args.toArray(new String[0]), order);
    }

    private static long getId(Cursor c) {
        // The _id column is required; a projection without it makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    /**
     * A column missing from the projection reads as null here and as 0 in getInt.
     */
    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 ? null : c.getString(index);
    }

    private static int getInt(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 ? 0 : c.getInt(index);
    }

    /**
     * What identifies the channel across playlist reloads: its address.
     */
    public String getChannelKey(Cursor c) {
        return getString(c, "url");
    }

    public String getChannelName(String key, Cursor c) {
        String name = getString(c, "name");
        // In TV display mode the number and name are combined through channel_title_format; the
        // key argument is not used.
        return showNumbers ? context.getString(R.string.channel_title_format, getChannelNumber(c), name) : name;
    }

    public String getChannelName(Cursor c) {
        return getChannelName(getChannelKey(c), c);
    }

    /**
     * The icon the user chose for the channel, else the playlist's logo.
     */
    public String getIconUrl(Cursor c) {
        String icon = getString(c, "icon");
        // For example, a null icon with a logo set returns the logo, and a projection with neither
        // column returns null.
        return icon != null ? icon : getString(c, "logo");
    }

    /**
     * Channels are locked with their category.
     */
    public boolean isLocked(Cursor c) {
        return getInt(c, "parental_control") != 0;
    }

    public boolean isFavorite(Cursor c) {
        return getInt(c, "favorite") != 0;
    }

    /**
     * A locked category keeps its channels locked while parental control is on.
     */
    public static boolean isCategoryLocked(AdapterSource adapter, Cursor c) {
        // Reports locked only when both the channel's parental_control flag is set and the lock is
        // enabled.
        return adapter.isLocked(c) && ParentControl.getLock(adapter.context).isEnabled();
    }

    public int getChannelNumber(Cursor c) {
        return getInt(c, "number");
    }

    public String getEpgChannelId(Cursor c) {
        return getString(c, "tvg_id");
    }

    public long getSortOrder(Cursor c) {
        return getInt(c, "sort_order");
    }

    /**
     * With the key, the name tells the channel whose sort order is written.
     */
    public String getSortKey(Cursor c) {
        return getString(c, "name");
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public Drawable getLockDrawable() {
        // Created on first use and then shared by all rows.
        if (lockDrawable == null) {
            lockDrawable = new LockIconDrawable(context);
        }
        return lockDrawable;
    }

    public OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public ChannelLogoLoader getLogoLoader() {
        return logoLoader;
    }

    /**
     * Adds all the channels at the positions to the favourites, or removes them all when every one
     * is a favourite already.
     */
    public void toggleFavorites(List<Integer> positions) {
        // For example, with three channels of which two are favourites, all three are set to 1;
        // with all three favourites, all three are set to 0; an empty list updates nothing.
        boolean allFavorite = true;
        List<Long> ids = new ArrayList<>();
        for (int position : positions) {
            Cursor c = getCursorAt(position);
            if (c != null) {
                allFavorite &= isFavorite(c);
                ids.add(getId(c));
            }
        }
        ContentValues values = new ContentValues();
        values.put("favorite", allFavorite ? 0 : 1);
        for (long id : ids) {
            // Sends one update per channel, each matched by its _id.
            context.getContentResolver().update(ChannelsProvider.getInstance().getChannelsUri(), values,
                    "channels._id=?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * The categories of the channels at the positions and the lock state they are to get: locked
     * unless all are.
     */
    public ItemSelection getLockSelection(List<Integer> positions) {
        ItemSelection selection = new ItemSelection();
        // For example, with one of two channels locked, locked becomes true; with both locked it
        // becomes false; an empty list also gives false.
        boolean allLocked = true;
        for (int position : positions) {
            Cursor c = getCursorAt(position);
            if (c != null) {
                allLocked &= isLocked(c);
                String category = getString(c, "category");
                if (category != null) {
                    // Names are added once per channel, so the list can contain duplicates.
                    selection.names.add(category);
                }
            }
        }
        selection.locked = !allLocked;
        return selection;
    }

    public ChannelInfo createChannelInfo(String category, boolean favorites, Cursor c) {
        return createChannelInfo(c, category, favorites);
    }

    public static ChannelInfo createChannelInfo(Cursor c, String category, boolean favorites) {
        PlayerSettings.AspectRatio aspectRatio = PlayerSettings.AspectRatio.fromValue(getInt(c, "aspect_ratio"));
        int scale = getInt(c, "scale");
        // A channel kept on LibVLC opens with HW+, and while casting with SW (HW+ isn't offered).
        boolean vlc = getInt(c, "vlc") != 0;
        // A null from fromValue falls back to BEST_FIT, and a scale of 0 or a missing scale falls
        // back to 100.
        PlayerSettings settings = new PlayerSettings(
                vlc ? PlayerSettings.CodecMode.HARDWARE_PLUS : PlayerSettings.CodecMode.AUTO,
                vlc ? PlayerSettings.CodecMode.SOFTWARE : PlayerSettings.CodecMode.AUTO,
                aspectRatio != null ? aspectRatio : PlayerSettings.AspectRatio.BEST_FIT,
                scale != 0 ? scale : 100, -1, -1);
        // playlist_id is required, like _id, and the url column fills two of the arguments.
        return new ChannelInfo(getId(c), c.getLong(c.getColumnIndexOrThrow("playlist_id")),
                getString(c, "url"), getString(c, "name"), getInt(c, "number"), category, favorites,
                getString(c, "logo"), getString(c, "url"), getString(c, "tvg_id"),
                null, null, settings);
    }

    /**
     * Manual sort mode lets rows be dragged to a new place; the order is written when a drag ends.
     */
    public void setManualSortEnabled(boolean enabled) {
        // A repeated call with the current state is ignored.
        if (enabled == manualSortEnabled) {
            return;
        }
        // Enabling while no RecyclerView is attached does nothing and leaves the mode off, so this
        // needs onAttachedToRecyclerView to have run first.
        if (enabled && recyclerView != null) {
            manualSortController.initPositions();
            manualSortController.attach(recyclerView);
            manualSortEnabled = true;
        } else if (!enabled) {
            manualSortController.detach();
            manualSortEnabled = false;
        }
    }

    public ManualSortController getManualSortController() {
        return manualSortController;
    }

    /**
     * In TV mode, for a remote control, channel numbers precede the names.
     */
    public void setDisplayMode(AppPreferences.DisplayMode displayMode) {
        showNumbers = displayMode == AppPreferences.DisplayMode.Tv;
    }

    public void setPlayingChannel(long channelId) {
        playingChannel = channelId;
    }

    /**
     * The row of the channel with this id, or -1.
     */
    public int findPosition(int channelId) {
        // Linear search through getItemId, which moves the cursor once for each row.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemId(i) == channelId)
                return i;
        }
        return -1;
    }

    /**
     * Scrolls to the playing channel's row and, with focus, gives it the focus (the player's
     * channel list, for the remote).
     */
    public void selectCurrent(boolean scroll, boolean focus) {
        // The playing id is cast to int for findPosition, so an id outside the int range does not
        // match its row.
        int position = findPosition((int) playingChannel);
        if (position == -1 || recyclerView == null)
            return;
        if (scroll)
            recyclerView.scrollToPosition(position);
        // A holder exists only for rows that are already laid out; right after a scroll it may
        // still be null, and then no focus is requested.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (focus && holder != null)
            holder.itemView.requestFocus();
    }

    public void setChannelClickListener(ChannelClickListener listener) {
        channelClickListener = listener;
    }

    /**
     * Told the icon address of the loaded channels, so that icons stored as files can be asked for.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addHolderListener(HolderListener listener) {
        holderListeners.add(listener);
    }

    public void removeHolderListener(HolderListener listener) {
        holderListeners.remove(listener);
    }

    /**
     * Result of getLockSelection: the lock state to apply and the categories of the selected
     * channels.
     */
    public static class ItemSelection {
        public boolean locked;
        public List<String> names = new ArrayList<>();
    }

    public interface HolderListener {
        boolean onHolderLongClick(Object holder);

        boolean onHolderClick(Object holder, View clickedView);
    }

    /**
     * Turns item-style callbacks into HolderListener calls, so one object can be registered with
     * addHolderListener.
     */
    public interface ItemClickListener extends HolderListener {
        boolean onItemLongClick(Object holder);

        boolean onItemClick(Object holder, View view);

        @Override
        default boolean onHolderLongClick(Object holder) {
            return onItemLongClick(holder);
        }

        @Override
        default boolean onHolderClick(Object holder, View clickedView) {
            return onItemClick(holder, clickedView);
        }
    }

    public interface ChannelClickListener {
        void onChannelClick(int position, View view);

        boolean onChannelLongClick(Cursor cursor, View view);
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);

        boolean isItemSelected(Cursor cursor, View view);
    }

    public interface Listener {
        void onFileUrlChanged(String url);
    }
}
