/*
 * Keeps at most one pending Runnable per task name and posts it to the main looper's Handler.
 * schedule replaces a pending task, while cancel and cancelAll remove both the map entry and the
 * posted callback.
 */
package ru.bellevio.android.iptv.common.player.scheduler;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

import java.util.EnumMap;
import java.util.Map;

import ru.bellevio.android.iptv.common.player.BasePlayerEngine;

/**
 * Runs named tasks against an engine on the main thread after a delay. Scheduling a name again
 * replaces its pending task.
 */
public class DelayedTaskScheduler {

    private final BasePlayerEngine engine;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ScheduledTask, Runnable> pending = new EnumMap<>(ScheduledTask.class);

    public DelayedTaskScheduler(BasePlayerEngine engine) {
        this.engine = engine;
    }

    public synchronized void schedule(ScheduledTask task, Consumer<BasePlayerEngine> action, long delayMs) {
        cancel(task);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (DelayedTaskScheduler.this) {
                    // A runnable that was already dequeued when it was cancelled or replaced finds
                    // itself no longer mapped, and does nothing.
                    if (pending.get(task) != this)
                        return;
                    // The entry is removed before the action runs, so an action that schedules its
                    // own name again, as the progress tick does, keeps its new entry.
                    pending.remove(task);
                }
                action.accept(engine);
            }
        };
        pending.put(task, runnable);
        handler.postDelayed(runnable, delayMs);
    }

    public synchronized void cancel(ScheduledTask task) {
        Runnable runnable = pending.remove(task);
        if (runnable != null)
            handler.removeCallbacks(runnable);
    }

    public synchronized void cancelAll() {
        for (Runnable runnable : pending.values())
            handler.removeCallbacks(runnable);
        pending.clear();
    }
}
