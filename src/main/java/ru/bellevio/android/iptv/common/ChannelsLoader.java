/*
 * Runs the category query for one playlist off the main thread through the loader framework and
 * passes the results to subclass callbacks. The host gives the context and playlist id when the
 * loader is created. It then gets onLoaded for each delivered list and onReset when the loader is
 * discarded. The inner CategoriesLoader caches its last list and watches the categories address
 * for changes. It reloads when data changed while it was stopped or when nothing is cached yet.
 */
package ru.bellevio.android.iptv.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.categories.CategoryItem;
import ru.bellevio.android.iptv.common.categories.ChannelGroup;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;

/**
 * Loads the categories of the host's playlist with their lock state and channel count, and
 * reloads them when the provider's data changes. With groups, Favorites and All channels come
 * first.
 */
public abstract class ChannelsLoader implements LoaderManager.LoaderCallbacks<List<CategoryItem>> {

    /**
     * When true, Favorites and All channels head every list.
     */
    private final boolean withGroups;

    public ChannelsLoader(boolean withGroups) {
        this.withGroups = withGroups;
    }

    protected abstract Context getLoaderContext();

    protected abstract long getPlaylistId();

    protected abstract void onLoaded(List<CategoryItem> result);

    protected abstract void onReset();

    @NonNull
    @Override
    public Loader<List<CategoryItem>> onCreateLoader(int id, Bundle args) {
        // The playlist id is read once here; later changes to getPlaylistId do not reach an
        // existing loader.
        return new CategoriesLoader(getLoaderContext(), getPlaylistId(), withGroups);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<CategoryItem>> loader, List<CategoryItem> data) {
        onLoaded(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<CategoryItem>> loader) {
        onReset();
    }

    private static class CategoriesLoader extends AsyncTaskLoader<List<CategoryItem>> {
        private final long playlistId;
        private final boolean withGroups;
        /**
         * Calls onContentChanged when the watched address changes, which reloads at once if the
         * loader is started or flags a reload for its next start.
         */
        private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
        private List<CategoryItem> result;

        CategoriesLoader(Context context, long playlistId, boolean withGroups) {
            super(context);
            this.playlistId = playlistId;
            this.withGroups = withGroups;
            // Registered with descendants included, so a change at any address under the
            // categories address counts; unregistered in onReset.
            context.getContentResolver().registerContentObserver(
                    ChannelsProvider.getInstance().getCategoriesUri(), true, observer);
        }

        @Override
        public List<CategoryItem> loadInBackground() {
            List<CategoryItem> items = new ArrayList<>();
            ChannelsProvider provider = ChannelsProvider.getInstance();
            ContentResolver resolver = getContext().getContentResolver();
            String[] args = {String.valueOf(playlistId)};
            if (withGroups) {
                // Count -1 for the built-in groups, which have no row and so no channel_count.
                items.add(new CategoryItem(ChannelGroup.favorites(), false, -1));
                items.add(new CategoryItem(ChannelGroup.all(), false, -1));
            }
            // Only rows of this playlist, in _id order. For example, with groups on and two rows
            // the list holds four items: Favorites, All, then the two categories. A null cursor
            // yields just the built-in groups, and try-with-resources skips closing a null.
            try (Cursor c = resolver.query(provider.getCategoriesUri(), null,
                    "playlist_id=?", args, "_id")) {
                while (c != null && c.moveToNext()) {
                    String title = c.getString(c.getColumnIndexOrThrow("title"));
                    boolean locked = c.getInt(c.getColumnIndexOrThrow("parental_control")) != 0;
                    int count = c.getInt(c.getColumnIndexOrThrow("channel_count"));
                    items.add(new CategoryItem(ChannelGroup.category(title), locked, count));
                }
            }
            return items;
        }

        @Override
        public void deliverResult(List<CategoryItem> data) {
            // The list is cached even while stopped, so that onStartLoading can hand it over
            // later.
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached list is delivered at once, before any reload finishes.
            if (result != null) {
                deliverResult(result);
            }
            // Reloads when the observer flagged a change while stopped, or when nothing has loaded
            // yet; otherwise the cache stands.
            if (takeContentChanged() || result == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Cancels a load in progress once the loader stops.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();
            // Drops the observer and the cache, so the next start queries again.
            getContext().getContentResolver().unregisterContentObserver(observer);
            result = null;
        }
    }
}
