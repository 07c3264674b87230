package ru.bellevio.android.iptv.common.player.events;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches an engine's events to its listeners on the main thread and tracks the status they
 * imply. fire() is for events the engine raises itself, notify() for the ones that follow a call
 * on the engine; both reach every listener.
 */
public class PlayerEvents {

    /**
     * Copy-on-write, so listeners may be added or removed during dispatch without breaking the
     * loop.
     */
    private final List<PlayerEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile: written on whichever thread raises the event, read from others.
     */
    private volatile PlayerStatus state;

    public void addListener(PlayerEventListener listener) {
        // A listener added twice still gets each event once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(PlayerEventListener listener) {
        listeners.remove(listener);
    }

    public PlayerStatus getState() {
        return state;
    }

    public void fire(PlayerEvent event) {
        notify(event);
    }

    public void notify(PlayerEvent event) {
        switch (event) {
            case Playing:
                // Playing does not lower Showing: the picture stays shown.
                if (state != PlayerStatus.Showing)
                    state = PlayerStatus.Playing;
                break;
            case VisualStarted:
            case VisualPlaying:
                // A late frame after a pause does not undo Paused.
                if (state != PlayerStatus.Paused)
                    state = PlayerStatus.Showing;
                break;
            case Paused:
                state = PlayerStatus.Paused;
                break;
            case Opening:
            case Stopped:
            case EncounteredError:
                // null means nothing is known until the next Playing, picture or Paused event.
                state = null;
                break;
            default:
                break;
        }
        // The state changes at once on the calling thread, but listeners get the event on the main
        // thread, so getState may run ahead of them.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(event);
        } else {
            handler.post(() -> dispatch(event));
        }
    }

    private void dispatch(PlayerEvent event) {
        for (PlayerEventListener listener : listeners)
            listener.onPlayerEvent(event);
    }
}
