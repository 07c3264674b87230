package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * App-wide state shared by the screens: the playlist shown, the item playing, the programme
 * playing and the app's settings.
 */
public class AppContainer {
    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final AppContainer INSTANCE = new AppContainer();

    /**
     * A value screens follow; observe(Observer) follows it for as long as the observer is not
     * removed.
     */
    public static class Source<T> extends MutableLiveData<T> {
        /**
         * observeForever ignores lifecycles, so each observer stays registered until it is removed
         * by hand.
         */
        public void observe(Observer<? super T> observer) {
            observeForever(observer);
        }
    }

    /**
     * Answers for the playlist the channel screens show.
     */
    public class PlaylistManager {
        /**
         * -1 while no playlist is shown.
         */
        public long getCurrentPlaylistId() {
            // Read once into a local, because another thread may replace the volatile field
            // between the check and the use.
            Playlist playlist = currentPlaylist;
            return playlist != null ? playlist.getId() : -1;
        }
    }

    private final PlaylistManager playlistManager = new PlaylistManager();
    private volatile Playlist currentPlaylist;
    private final MutableLiveData<StreamItem> currentItem = new MutableLiveData<>();
    private final Source<Object> currentProgram = new Source<>();
    private final Source<String> settings = new Source<>();
    /**
     * Posted, so changes from any thread reach observers on the main thread. Kept in a field
     * because SharedPreferences holds its listeners weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
            (preferences, key) -> settings.postValue(key);

    public static AppContainer getInstance() {
        return INSTANCE;
    }

    /**
     * Starts following the app's settings; the application calls this once.
     */
    void attach(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(settingsListener);
    }

    public void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public PlaylistManager getPlaylistManager() {
        return playlistManager;
    }

    public LiveData<StreamItem> getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(StreamItem item) {
        // setValue is allowed only on the main thread. From other threads postValue delivers
        // later, so getValue may still return the old item right after.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            currentItem.setValue(item);
        } else {
            currentItem.postValue(item);
        }
    }

    public boolean isPlaying(StreamItem item) {
        // Compares with StreamItem.equals, not identity.
        return item != null && item.equals(currentItem.getValue());
    }

    /**
     * The programme playing now, or null.
     */
    public Source<Object> getCurrentProgram() {
        return currentProgram;
    }

    /**
     * Gives the key of each setting that changes.
     */
    public Source<String> getSettings() {
        return settings;
    }
}
