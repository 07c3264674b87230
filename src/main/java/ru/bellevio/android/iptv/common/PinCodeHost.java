package ru.bellevio.android.iptv.common;

import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * Activity that hosts channel lists: it plays the chosen stream, shows dialogs such as the PIN
 * dialog and tells which playlist is open.
 */
public interface PinCodeHost {

    /**
     * Defaults to the playlist the app's playlist manager has open; a host showing another
     * playlist overrides this.
     */
    default long getPlaylistId() {
        return AppContainer.getInstance().getPlaylistManager().getCurrentPlaylistId();
    }

    void playOrRequest(StreamItem streamItem);

    /**
     * Goes through playOrRequest unless overridden, so a host that implements only playOrRequest
     * still plays.
     */
    default void play(StreamItem streamItem) {
        playOrRequest(streamItem);
    }

    /**
     * False by default; a host that returns true should also override changeChannelIcon, which
     * otherwise throws.
     */
    default boolean isChangeIconSupported() {
        return false;
    }

    default void changeChannelIcon(long channelId, String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws unless the host overrides it.
     */
    default void showChannelEpg(long channelId, int number, String name, String epgId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Id of the channel now playing, or -1.
     */
    default long getPlayingChannel() {
        return -1;
    }

    default boolean isContextMenuEnabled() {
        return false;
    }

    /**
     * Told the icon address of the channel lists, or null.
     */
    default AdapterSource.Listener getSelectionHandler() {
        return null;
    }

    DialogsLifecycle getDialogs();

    boolean isTvMode();

    void onMetadataChanged(long streamId, String metadata);

    void onPositionSaved(long streamId, int position, String url, boolean seekable);
}
