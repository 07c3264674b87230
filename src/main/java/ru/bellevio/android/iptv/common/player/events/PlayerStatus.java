package ru.bellevio.android.iptv.common.player.events;

/**
 * What the engine last reported: paused, playing, or playing with the picture shown.
 */
public enum PlayerStatus {
    /**
     * PlayerEvents uses null for none of these: opening, stopped or failed.
     */
    Paused,
    Playing,
    Showing
}
