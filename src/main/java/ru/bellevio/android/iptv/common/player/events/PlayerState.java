package ru.bellevio.android.iptv.common.player.events;

/**
 * Coarse state of the playback service, as the controls and the activity read it.
 */
public enum PlayerState {
    /**
     * Idle covers both before anything plays and after a stop or the end.
     */
    Idle,
    Loading,
    Showing,
    Paused,
    Error;

    /**
     * The state that an event leaves the player in, or null when the event does not change it.
     */
    public static PlayerState after(PlayerEvent event) {
        switch (event) {
            case Opening:
            case Buffering:
                return Loading;
            case Playing:
            case VisualStarted:
            case VisualPlaying:
                return Showing;
            case Paused:
                return Paused;
            case Stopped:
            // The end of the stream counts as Idle, the same as a stop.
            case EndReached:
                return Idle;
            case EncounteredError:
                return Error;
            // Time, position and the other events leave the state as it was.
            default:
                return null;
        }
    }
}
