package ru.bellevio.android.iptv.common.player.sleep.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceLocator;

/**
 * The sleep timer: when it runs out, playback stops. Listeners hear each start, stop and
 * expiry.
 */
public final class SleepTimerRegistry {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final Runnable expiry = SleepTimerRegistry::expire;
    /**
     * The elapsedRealtime of expiry; 0 means not running.
     */
    private static long endTime;

    private SleepTimerRegistry() {
    }

    public static void start(int minutes) {
        // Restarting drops the earlier expiry, so only the latest start counts.
        handler.removeCallbacks(expiry);
        // Long arithmetic keeps large minute counts from overflowing int. Zero or negative minutes
        // stop the timer.
        endTime = minutes > 0 ? SystemClock.elapsedRealtime() + minutes * 60_000L : 0;
        if (endTime != 0)
            handler.postDelayed(expiry, minutes * 60_000L);
        notifyListeners();
    }

    public static void stop() {
        start(0);
    }

    /**
     * Seconds left, or 0 while the timer is not running.
     */
    public static long getRemainingSeconds() {
        if (endTime == 0)
            return 0;
        // Rounded up and at least 1 while running: 1500 ms left shows 2, and an overdue expiry
        // still shows 1 until it fires.
        return Math.max(1, (endTime - SystemClock.elapsedRealtime() + 999) / 1000);
    }

    public static void addListener(Runnable listener) {
        // A listener added twice is still called once per event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * The player is gone: nothing is left to stop, so the timer and its listeners are dropped.
     */
    public static void release() {
        handler.removeCallbacks(expiry);
        endTime = 0;
        // Unlike stop, this notifies no listener.
        listeners.clear();
    }

    private static void expire() {
        endTime = 0;
        PlaybackService service = PlaybackServiceLocator.getService();
        if (service != null)
            service.stop();
        notifyListeners();
    }

    private static void notifyListeners() {
        // The copy-on-write list lets a listener remove itself while being notified.
        for (Runnable listener : listeners)
            listener.run();
    }
}
