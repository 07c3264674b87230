/*
 * Keeps the playback service's foreground notification in step with what is playing. Callers post
 * work through scheduleUpdate, which queues at most one update message on a handler. The handler
 * then runs updateNotification, which picks one of three outcomes: a plain transcoding notice, a
 * media notification with previous, play or pause, stop and next actions, or removal of the
 * notification and its channel. A channel logo is fetched off the main thread by an AsyncTask, and
 * when it finishes the media notification is rebuilt with the bitmap. The fields icon,
 * defaultIcon, lastIconUrl and iconTask are shared between these paths.
 */
package ru.bellevio.android.iptv.common.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import free.shams.tv.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.platform.PlatformFeatures;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;
import ru.bellevio.android.iptv.common.ui.ChannelSink;
import ru.bellevio.android.iptv.common.util.DeviceUtils;

public class PlaybackNotifier {

    private final static String TAG = PlaybackNotifier.class.getSimpleName();
    /**
     * Owner of the notification; it supplies the current item, the player state and the
     * startForeground and stopForeground calls.
     */
    private final PlaybackService playbackService;

    /**
     * Logo for the channel URL in lastIconUrl, or null while it is unknown or still loading.
     */
    private Bitmap icon;
    /**
     * Last logo that finished loading; unlike icon it is not cleared when the channel changes, so
     * the previous logo stays visible until the new one arrives.
     */
    private Bitmap defaultIcon;
    /**
     * URL whose logo icon holds or is being fetched; compared against the channel's logo so the
     * same image is not downloaded twice.
     */
    private String lastIconUrl;
    private IconLoadTask iconTask;

    private Handler handler;

    PlaybackNotifier(PlaybackService playbackService) {
        this.playbackService = playbackService;
        // Handler(Callback) binds to the Looper of the thread that creates the notifier, so
        // messages run on that thread; what 1 starts a logo download for the URL in obj, and what
        // 2 rebuilds the notification.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        final String iconUrl = (String) message.obj;
                        iconTask = new IconLoadTask();
                        iconTask.execute(iconUrl);
                        break;
                    case 2:
                        updateNotification(PlaybackNotifier.this);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Downloads a channel logo in the background and, back on the main thread, stores it and
     * reposts the foreground notification.
     */
    private class IconLoadTask extends AsyncTask<String, Object, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {

            String url = params[0];

            // If icon already loaded - no need to download it twice.
            if (url.equals(lastIconUrl) && icon != null)
                return icon;

            // Recording the URL and clearing icon before the download means a failed load leaves
            // icon null, so the next update asks for the logo again.
            lastIconUrl = url;
            icon = null;

            InputStream input = null;
            try {
                // Any failure from here on, such as a malformed URL or an HTTP error, falls to the
                // catch and yields null.
                String urlString = ChannelSink.get(playbackService).resolveIconUrl(url, 480);
                URL iconUrl = new URL(urlString);
                HttpURLConnection http = (HttpURLConnection)iconUrl.openConnection();
                http.setDoInput(true);
                http.connect();
                input = http.getInputStream();

                // decodeStream returns null when the bytes are not a decodable image, which ends
                // up the same as a failed load.
                return BitmapFactory.decodeStream(input);
            } catch (Exception ex) {
                // Icon is not loaded.
                Log.w(TAG, "Error loading icon", ex);
            } finally {
                // Closing in finally releases the stream on both success and failure; a close
                // error is ignored because the result is already decided.
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException ex) {
                        // ignore
                    }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread after doInBackground; the notification is reposted so the
            // new logo, or no logo when the load returned null, replaces the one shown.
            super.onPostExecute(bitmap);
            icon = bitmap;
            // Cache default icon
            defaultIcon = icon;

            startForegroundNotification();
        }
    }

    /**
     * Returns the ID of the low-importance playback channel, creating the channel first if it is
     * missing; the same ID is returned when no NotificationManager is available. Both callers
     * reach it only when SUPPORTS_OREO holds.
     */
    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private String ensureNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) playbackService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            final String channelId = "iptv_playback";

            // The channel is created on first use only; updateNotification deletes it when
            // playback ends, so it is recreated on the next start.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                final NotificationChannel channel = new NotificationChannel(channelId, "Playback channel", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }

            return channelId;
        }

        return "iptv_playback";
    }

    /**
     * Posts the media notification as the service's foreground notification under ID 101, the same
     * ID updateNotification cancels; nothing is posted when there is no current item.
     */
    private void startForegroundNotification() {

        final Notification notification = buildPlaybackNotification(
                PlatformFeatures.SUPPORTS_OREO ? new NotificationCompat.Builder(playbackService, ensureNotificationChannel()) :
                        new NotificationCompat.Builder(playbackService));

        if (notification == null)
            return;

        playbackService.startForeground(101, notification);
    }

    private Notification buildPlaybackNotification(NotificationCompat.Builder notificationBuilder) {

        // With no current item there is nothing to describe, so null is returned and the caller
        // skips startForeground.
        final StreamItem item = playbackService.getCurrentItem();

        if (item == null)
            return null;

        // While a new logo loads, icon is null and the last loaded logo in defaultIcon is shown
        // instead; both are null before any load finishes.
        Bitmap largeIcon = icon != null ? icon : defaultIcon;

        final NotificationCompat.Action playAction;
        // The middle action reflects the playback state at build time, so the notification has to
        // be rebuilt after play or pause for the button to flip.
        if (playbackService.getPlayer().isPlaying()) {
            playAction = createAction(R.drawable.cast_ic_notification_pause,
                    playbackService.getString(R.string.cast_pause), PlaybackService.Command.PAUSE);
        } else {
            playAction = createAction(R.drawable.cast_ic_notification_play,
                    playbackService.getString(R.string.cast_play), PlaybackService.Command.PLAY);
        }

        // Actions appear in the order previous, play or pause, stop, next. The content intent
        // reopens the main activity with CLEAR_TOP and SINGLE_TOP, and FLAG_UPDATE_CURRENT
        // refreshes the existing PendingIntent for request code 2 rather than making a new one.
        final Notification notification = notificationBuilder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(DeviceUtils.getChannelName(playbackService, item.getChannel()))
                .setContentIntent(PendingIntent.getActivity(
                        playbackService, 2,
                        new Intent(
                                playbackService,
                                ((IptvApplication) playbackService.getApplication()).getMainActivityClass()
                        ).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                .setAction(Intent.ACTION_VIEW),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(largeIcon)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle())
                .addAction(createAction(R.drawable.cast_ic_notification_skip_prev,
                        playbackService.getString(R.string.cast_skip_prev), PlaybackService.Command.PREV))
                .addAction(playAction)
                .addAction(createAction(R.drawable.cast_ic_notification_disconnect,
                        playbackService.getString(R.string.cast_notification_disconnect), PlaybackService.Command.STOP))
                .addAction(createAction(R.drawable.cast_ic_notification_skip_next,
                        playbackService.getString(R.string.cast_skip_next), PlaybackService.Command.NEXT))
                .setSmallIcon(R.drawable.ic_transcoding)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setDefaults(0)
                .setOngoing(true)
                .build();

        notification.defaults = 0;

        return notification;
    }

    /**
     * Minimal notice used while transcoding: a title and a small icon only, with no actions, large
     * icon or content intent.
     */
    private Notification buildCastNotification(NotificationCompat.Builder notificationBuilder) {
        final Notification notification = notificationBuilder
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(playbackService.getString(R.string.cast_transcoding))
                .setSmallIcon(R.drawable.ic_transcoding)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setDefaults(0)
                .setOngoing(true)
                .build();

        notification.defaults = 0;

        return notification;
    }

    /**
     * Each action is a service intent whose action string is the command name. All share request
     * code 1, but PendingIntent treats intents with different actions as distinct, so the four
     * buttons do not overwrite each other.
     */
    private NotificationCompat.Action createAction(int icon, String title, PlaybackService.Command command) {

        Intent intent = new Intent(playbackService, PlaybackService.class);
        intent.setAction(command.name());

        PendingIntent pendingIntent = PendingIntent.getService(playbackService, 1, intent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Chooses the notification from service state. Transcoding wins over active playback, and with
     * no current item or an inactive service the notification is removed. It is static and takes
     * the notifier explicitly; the handler calls it for message 2.
     */
    static void updateNotification(PlaybackNotifier notifier) {

        StreamItem item = notifier.playbackService.getCurrentItem();
        if (item != null) {
            if (notifier.playbackService.isTranscoding()) {
                Notification notification = notifier.buildCastNotification(
                        PlatformFeatures.SUPPORTS_OREO ? new NotificationCompat.Builder(notifier.playbackService, notifier.ensureNotificationChannel()) :
                                new NotificationCompat.Builder(notifier.playbackService));

                notifier.playbackService.startForeground(101, notification);
                return;
            } else if (notifier.playbackService.isActive()) {
                // The notification is posted at once with whatever logo is cached, and the logo
                // load is queued afterwards; when the load completes it posts the notification
                // again.
                notifier.startForegroundNotification();

                String iconUrl = item.getChannel().getLogo();
                if (iconUrl != null)
                {
                    // A load is requested when the logo URL changed or the last attempt left no
                    // bitmap; the hasMessages check stops a second request carrying the same URL
                    // object from being queued.
                    if (!iconUrl.equals(notifier.lastIconUrl) || notifier.icon == null) {

                        notifier.lastIconUrl = iconUrl;
                        notifier.icon = null;
                        if (!notifier.handler.hasMessages(1, iconUrl))
                            notifier.handler.sendMessage(notifier.handler.obtainMessage(1, iconUrl));
                    }
                } else {
                    // Remove any pending icon load task
                    notifier.handler.removeMessages(1);
                }
                return;
            }
        }

        // Stop foreground
        notifier.playbackService.stopForeground(true);

        // On API 26 and later the playback channel is deleted as well, so
        // ensureNotificationChannel recreates it on the next start.
        NotificationManager manager = (NotificationManager)notifier.playbackService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Remove pending notification
            manager.cancel(101);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.deleteNotificationChannel("iptv_playback");
            }
        }
    }

    /**
     * Coalesces requests: while an update message is still queued no other is added, so a burst of
     * state changes costs one rebuild.
     */
    void scheduleUpdate() {
        if (!handler.hasMessages(2))
            handler.sendEmptyMessage(2);
    }

    public void cancelIconTask() {
        // A load or update still queued would otherwise start after the service has gone.
        handler.removeCallbacksAndMessages(null);
        // cancel(true) may interrupt the running download, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no notification is reposted.
        final AsyncTask task = this.iconTask;
        if (task != null) {
            task.cancel(true);
            this.iconTask = null;
        }
    }
}
