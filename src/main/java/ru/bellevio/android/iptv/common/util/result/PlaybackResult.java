/*
 * Holds a value that is set once, possibly later, and runs registered callbacks when it is.
 * complete stores only the first value it is given. Under the lock it takes a copy of the waiting
 * callbacks, then runs them outside the lock. map, chain, filter and then each create a fresh
 * result from the same factory and complete it from a callback. Each step therefore runs on the
 * thread that completes the source, and a null value passes through every step without calling its
 * function.
 */
package ru.bellevio.android.iptv.common.util.result;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The outcome of an engine call that may finish later (a track switch waits for the picture to
 * restart). Steps run once it completes; a null value skips them, so a chain stops at the first
 * step that has nothing to give.
 */
public class PlaybackResult {

    /**
     * Makes results; each engine has one.
     */
    public static class Factory {

        public PlaybackResult get(Object value) {
            // The result is complete before it is returned, so any later step runs as soon as it
            // is attached.
            PlaybackResult result = new PlaybackResult(this, getDefault());
            result.complete(value);
            return result;
        }

        /**
         * The value a result holds until it completes.
         */
        public Object getDefault() {
            return null;
        }
    }

    private final Factory factory;
    /**
     * Until completion this holds the factory default, and getValue returns that default.
     */
    private Object value;
    private boolean completed;
    private final List<Consumer<Object>> waiting = new ArrayList<>();

    public PlaybackResult(Factory factory, Object defaultValue) {
        this.factory = factory;
        this.value = defaultValue;
    }

    public void complete(Object value) {
        List<Consumer<Object>> callbacks;
        synchronized (this) {
            if (completed)
                return;
            completed = true;
            this.value = value;
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        // Callbacks run after the lock is released, so they never run while this result's lock is
        // held.
        for (Consumer<Object> callback : callbacks)
            callback.accept(value);
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    public synchronized Object getValue() {
        return value;
    }

    private void whenDone(Consumer<Object> callback) {
        synchronized (this) {
            if (!completed) {
                waiting.add(callback);
                return;
            }
        }
        // The result is already complete, so the callback runs at once on the caller's thread.
        callback.accept(value);
    }

    private PlaybackResult next() {
        return new PlaybackResult(factory, factory.getDefault());
    }

    public PlaybackResult map(Function function) {
        PlaybackResult result = next();
        whenDone(v -> result.complete(v == null ? null : function.apply(v)));
        return result;
    }

    public PlaybackResult chain(Function function) {
        PlaybackResult result = next();
        // The function must return a PlaybackResult, or the cast fails; its value is passed on
        // once that inner result completes.
        whenDone(v -> {
            if (v == null)
                result.complete(null);
            else
                ((PlaybackResult) function.apply(v)).whenDone(result::complete);
        });
        return result;
    }

    public PlaybackResult filter(Predicate predicate) {
        PlaybackResult result = next();
        // A value that fails the predicate becomes null, which makes every later step skip.
        whenDone(v -> result.complete(v != null && predicate.test(v) ? v : null));
        return result;
    }

    public PlaybackResult then(Consumer consumer) {
        PlaybackResult result = next();
        whenDone(v -> {
            if (v != null)
                consumer.accept(v);
            // The value passes on unchanged after the consumer has run.
            result.complete(v);
        });
        return result;
    }
}
