/*
 * Receives every event that PlayerEvents dispatches, on the main thread.
 */
package ru.bellevio.android.iptv.common.player.events;

public interface PlayerEventListener {
    void onPlayerEvent(PlayerEvent event);
}
