/*
 * query and execute return an Answer at once and run their function once PlaybackServiceLocator
 * supplies the bound service. The Answer receives the function's value (Boolean.TRUE for execute)
 * and passes it to the consumer given to thenAccept, whether that consumer came before or after
 * the value. A PlaybackResult is not passed on itself: the Answer waits for it through then and
 * passes on its result.
 */
package ru.bellevio.android.iptv.common.player.manager;

import android.content.Context;

import java.util.function.Consumer;
import java.util.function.Function;

import ru.bellevio.android.iptv.common.player.BasePlayerEngine;
import ru.bellevio.android.iptv.common.player.PlaybackServiceLocator;
import ru.bellevio.android.iptv.common.util.result.PlaybackResult;

/**
 * Runs calls on the playing engine once the playback service is bound, and what follows them
 * after they finish.
 */
public class PlayerManager {

    /**
     * A call's answer, handed on when it is there; an engine result is waited for.
     */
    public static class Answer {
        private Object value;
        private boolean done;
        /**
         * Only one consumer is kept, so a second thenAccept replaces the first.
         */
        private Consumer<Object> next;

        void complete(Object value) {
            if (value instanceof PlaybackResult) {
                ((PlaybackResult) value).then(this::complete);
                return;
            }
            this.value = value;
            done = true;
            if (next != null)
                next.accept(value);
        }

        @SuppressWarnings("unchecked")
        public <T> void thenAccept(Consumer<T> consumer) {
            next = v -> consumer.accept((T) v);
            // Already done: the consumer runs now on the caller's thread, and otherwise it runs
            // inside complete.
            if (done)
                next.accept(value);
        }

        public void thenRun(Runnable runnable) {
            thenAccept(v -> runnable.run());
        }
    }

    private static PlayerManager instance;

    private final Context context;

    private PlayerManager(Context context) {
        this.context = context;
    }

    public static synchronized PlayerManager getInstance(Context context) {
        // The application context keeps the singleton from holding an activity.
        if (instance == null)
            instance = new PlayerManager(context.getApplicationContext());
        return instance;
    }

    public Answer query(Function<BasePlayerEngine, ?> function) {
        Answer answer = new Answer();
        PlaybackServiceLocator.withService(context, service -> answer.complete(function.apply(service.getPlayer())));
        return answer;
    }

    public Answer execute(Consumer<BasePlayerEngine> action) {
        Answer answer = new Answer();
        PlaybackServiceLocator.withService(context, service -> {
            action.accept(service.getPlayer());
            answer.complete(Boolean.TRUE);
        });
        return answer;
    }
}
