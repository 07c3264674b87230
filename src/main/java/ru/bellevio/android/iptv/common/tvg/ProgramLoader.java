/*
 * Runs two chained loaders for one channel of one playlist. The callbacks of this class load the
 * channel's row. When that row has a guide id, they store a Channel built from it and restart the
 * programme loader, whose callbacks query the guide and report to the subclass through onLoaded,
 * onEmpty or onReset. The channel field is the state the two stages share, so the channel row must
 * arrive before the programme query is created.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.epg.ProgramInfo;
import lib.core.playlist.util.PlaylistFeatures;
import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;

/**
 * Loads a playlist's channel, then its programmes from the guide under the programme loader id,
 * and reports the channel with the programmes by start time (a catch-up channel without any: the
 * placeholder programme), an empty schedule (no channel, no guide id or no programmes) or a reset.
 * Both loads follow later changes.
 */
public abstract class ProgramLoader implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Fragment fragment;
    private final long playlistId;
    private final long channelId;
    private final ChannelListAdapter adapter;
    private final int programLoaderId;
    /**
     * Set by the channel stage before each restart of the programme loader, and read by the
     * programme callbacks; it stays null until a channel row with a guide id arrives.
     */
    private Channel channel;

    private final LoaderManager.LoaderCallbacks<Cursor> programCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Copied into a local so the background query keeps the channel this loader was made
            // for, even if a later channel load replaces the field.
            final Channel c = channel;
            return new CursorLoader(fragment.requireContext()) {
                // Made on the UI thread: the observer's handler needs its looper.
                private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

                @Override
                public Cursor loadInBackground() {
                    // A lower bound of 0 keeps every programme whose stop is after the epoch, so
                    // the whole stored schedule, past programmes included, is loaded.
                    Cursor cursor = TvgUpdater.queryProgrammes(getContext(), c.getSourceId(), c.getEpgId(), 0);
                    // Counting makes the cursor run its query here, on the background thread,
                    // rather than on first use on the UI thread.
                    cursor.getCount();
                    // The cursor carries the programmes notification uri, so each guide store
                    // fires this observer and the loader reloads.
                    cursor.registerContentObserver(observer);
                    return cursor;
                }
            };
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor programs) {
            Playlist playlist = AppContainer.getInstance().getCurrentPlaylist();
            if (programs.getCount() == 0 && PlaylistFeatures.hasOptions(playlist, channel.getItem())) {
                // A catch-up channel without a guide offers its whole archive as the placeholder.
                ProgramInfo p = ProgramInfo.createPlaceholder(fragment.requireContext(), playlist.getParams());
                // The columns are named like the programmes table, so onLoaded reads the
                // placeholder and a real cursor the same way; only id, times and title are filled.
                MatrixCursor placeholder = new MatrixCursor(new String[]{"_id", "start", "stop", "title",
                        "subtitle", "description", "icon", "categories"});
                placeholder.addRow(new Object[]{p.getId(), p.getStartTime(), p.getEndTime(), p.getTitle(),
                        null, null, null, null});
                onLoaded(channel, placeholder);
            } else if (programs.getCount() == 0)
                onEmpty();
            else
                onLoaded(channel, programs);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            onReset();
        }
    };

    public ProgramLoader(Fragment fragment, long playlistId, long channelId, ChannelListAdapter adapter,
                         int channelLoaderId, int programLoaderId) {
        this.fragment = fragment;
        this.playlistId = playlistId;
        this.channelId = channelId;
        this.adapter = adapter;
        this.programLoaderId = programLoaderId;
    }

    protected abstract void onEmpty();

    protected abstract void onLoaded(Channel channel, Cursor programs);

    protected abstract void onReset();

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = fragment.requireContext();
        // The row is picked by both its id and its playlist, so a channel id from another playlist
        // yields no row.
        return new CursorLoader(context, ChannelsProvider.getInstance().getChannelsUri(), null,
                "_id=? AND playlist_id=?", new String[]{String.valueOf(channelId), String.valueOf(playlistId)}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor c) {
        // A missing row and a channel without a guide id both end here as an empty schedule.
        String epgId = c.moveToFirst() ? adapter.getEpgChannelId(c) : null;
        if (epgId == null) {
            // Destroying the programme loader keeps a loader from an earlier channel from
            // reporting its programmes after onEmpty.
            LoaderManager.getInstance(fragment).destroyLoader(programLoaderId);
            onEmpty();
            return;
        }
        channel = new Channel(adapter.createChannelInfo(c.getString(c.getColumnIndexOrThrow("category")), false, c),
                playlistId, epgId);
        // restartLoader, not initLoader, so a new channel replaces any programme query already
        // running instead of reusing its old result.
        LoaderManager.getInstance(fragment).restartLoader(programLoaderId, null, programCallbacks);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A stopped fragment's loaders are being cleared as it goes: the LoaderManager destroys each.
        if (fragment.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
            LoaderManager.getInstance(fragment).destroyLoader(programLoaderId);
    }
}
