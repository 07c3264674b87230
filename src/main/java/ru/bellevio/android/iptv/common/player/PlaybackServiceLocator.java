/*
 * Keeps one process-wide reference to the playback service, set either by a bind that withService
 * starts or by the service itself through setService. withService hands the service over at once
 * when it is known; otherwise it queues the consumer and starts at most one bind.
 * onServiceConnected then runs the queue. A disconnect or setService(null) clears both the
 * reference and the binding flag, so the next withService binds again.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the playback service once for the whole process and hands it to callers; calls made
 * before the binding completes wait for it.
 */
public final class PlaybackServiceLocator {

    private static PlaybackService service;
    private static boolean binding;
    private static final List<Consumer<PlaybackService>> waiting = new ArrayList<>();

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves the service null and the queue untouched.
            if (!(binder instanceof PlaybackService.LocalBinder))
                return;
            service = ((PlaybackService.LocalBinder) binder).getService();
            // The queue is copied and emptied before any consumer runs.
            List<Consumer<PlaybackService>> pending = new ArrayList<>(waiting);
            waiting.clear();
            for (Consumer<PlaybackService> consumer : pending)
                consumer.accept(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            binding = false;
        }
    };

    private PlaybackServiceLocator() {
    }

    /**
     * The service tells when it starts and ends; callers then get the running one.
     */
    static void setService(PlaybackService running) {
        service = running;
        if (running == null)
            binding = false;
    }

    public static PlaybackService getService() {
        return service;
    }

    public static void withService(Context context, Consumer<PlaybackService> consumer) {
        if (service != null) {
            consumer.accept(service);
            return;
        }
        waiting.add(consumer);
        if (!binding) {
            // The application context is used so the binding is not tied to the activity that
            // asked.
            Context app = context.getApplicationContext();
            // If bindService returns false, binding stays false and the consumer stays queued, so
            // a later call tries to bind again.
            binding = app.bindService(new Intent(app, PlaybackService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }
}
