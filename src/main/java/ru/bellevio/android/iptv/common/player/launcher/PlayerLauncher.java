/*
 * Builds an intent for the video activity class the application names, writes the stream item into
 * it, asks for playback on start and starts that activity.
 */
package ru.bellevio.android.iptv.common.player.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Opens the app's player screen on a stream.
 */
public final class PlayerLauncher {

    public static final PlayerLauncher INSTANCE = new PlayerLauncher();

    private PlayerLauncher() {
    }

    public void launch(Context context, StreamItem streamItem) {
        Intent intent = new Intent(context, IptvApplication.getInstance(context).getVideoActivityClass());
        streamItem.writeToIntent(intent);
        intent.putExtra("playOnStart", true);
        // A context that is not an activity, such as a service, has no task to start into, so
        // Android needs a new task for the activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
