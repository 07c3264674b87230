package ru.bellevio.android.iptv.common.player;

/**
 * Touch gestures on the player screen.
 */
public interface TouchHandler {

    /**
     * The screen whose touches the gesture controller handles.
     */
    interface Callback {
    }
}
