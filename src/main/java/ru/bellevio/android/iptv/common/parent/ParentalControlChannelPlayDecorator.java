/*
 * Wraps a PinCodeHost and passes every call straight through, except playOrRequest. That call
 * looks up the channel's parental_control flag and, when the global lock is on and the session is
 * still locked, shows the PIN dialog instead of playing. PlayListener then unlocks the session and
 * plays the stream on the activity that receives the accepted PIN.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.dialog.DialogsLifecycle;
import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.provider.ChannelsProvider;
import ru.bellevio.android.iptv.common.util.ParentLock;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * Passes everything on to the host activity, but a channel of a locked category plays only after
 * the PIN is given, while parental control is on and the session is not yet unlocked.
 */
public class ParentalControlChannelPlayDecorator implements PinCodeHost {
    private final PinCodeHost host;

    public ParentalControlChannelPlayDecorator(PinCodeHost host) {
        this.host = host;
    }

    /**
     * The channel counts as locked only when its row exists and has a nonzero parental_control
     * value. A null channel, a null cursor or a missing row all count as unlocked.
     */
    private static boolean isLocked(Context context, ChannelInfo channel) {
        if (channel == null) return false;
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(
                ChannelsProvider.getInstance().getChannelsUri(), channel.getId()),
                new String[]{"parental_control"}, null, null, null);
        if (cursor == null) return false;
        try {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void playOrRequest(StreamItem streamItem) {
        // The host serves as the Context for the lock and for the provider query.
        Context context = (Context) host;
        ParentLock lock = ParentControl.getLock(context);
        // The query runs last, only when parental control is on and the session is still locked.
        if (lock.isEnabled() && !lock.isUnlocked() && isLocked(context, streamItem.getChannel())) {
            // The stream is written into an Intent, so PlayListener carries only a Parcelable and
            // can itself be written to a Parcel.
            Intent stream = new Intent();
            streamItem.writeToIntent(stream);
            // With no parent fragment the dialog goes through host.getDialogs(). false still lets
            // a new PIN be set first when none is stored.
            new ParentControlHelper(host, context, null).showPinCodeDialog(new PlayListener(stream), false);
        } else {
            host.play(streamItem);
        }
    }

    /**
     * From here on, each call is passed to the wrapped host unchanged.
     */
    @Override
    public long getPlaylistId() {
        return host.getPlaylistId();
    }

    @Override
    public boolean isChangeIconSupported() {
        return host.isChangeIconSupported();
    }

    @Override
    public void changeChannelIcon(long channelId, String name) {
        host.changeChannelIcon(channelId, name);
    }

    @Override
    public void showChannelEpg(long channelId, int number, String name, String epgId) {
        host.showChannelEpg(channelId, number, name, epgId);
    }

    @Override
    public long getPlayingChannel() {
        return host.getPlayingChannel();
    }

    @Override
    public boolean isContextMenuEnabled() {
        return host.isContextMenuEnabled();
    }

    @Override
    public AdapterSource.Listener getSelectionHandler() {
        return host.getSelectionHandler();
    }

    @Override
    public DialogsLifecycle getDialogs() {
        return host.getDialogs();
    }

    @Override
    public boolean isTvMode() {
        return host.isTvMode();
    }

    @Override
    public void onMetadataChanged(long streamId, String metadata) {
        host.onMetadataChanged(streamId, metadata);
    }

    @Override
    public void onPositionSaved(long streamId, int position, String url, boolean seekable) {
        host.onPositionSaved(streamId, position, url, seekable);
    }

    /**
     * Unlocks the session and plays the stream on the activity the dialog belongs to; the stream
     * travels as an Intent's extras.
     */
    static class PlayListener implements PinCodeHelper.PinCodeDialogListener {
        /**
         * Reads the Intent back with Intent's class loader, matching writeToParcel.
         */
        public static final Parcelable.Creator<PlayListener> CREATOR = new Parcelable.Creator<PlayListener>() {
            @Override
            public PlayListener createFromParcel(Parcel in) {
                return new PlayListener((Intent) in.readParcelable(Intent.class.getClassLoader()));
            }

            @Override
            public PlayListener[] newArray(int size) {
                return new PlayListener[size];
            }
        };
        private final Intent stream;

        PlayListener(Intent stream) {
            this.stream = stream;
        }

        @Override
        public void onPinCodeAccepted(Object context, Context contextWrapper) {
            // Unlocking comes first, so later locked channels in this session play without the
            // dialog. contextWrapper must be a PinCodeHost.
            ParentControl.getLock(contextWrapper).markUnlocked();
            ((PinCodeHost) contextWrapper).play(StreamItem.fromIntent(stream, contextWrapper));
        }

        /**
         * A cancelled dialog plays nothing and leaves the session locked.
         */
        @Override
        public void onPinCodeCancelled(Object context) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(stream, flags);
        }
    }
}
