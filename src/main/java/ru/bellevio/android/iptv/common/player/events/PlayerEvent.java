/*
 * Names of the events an engine reports; PlayerEvents and PlayerState turn some of them into a
 * status, and the rest leave it unchanged.
 */
package ru.bellevio.android.iptv.common.player.events;

/**
 * Player events.
 */
public enum PlayerEvent {
    MediaChanged,
    SubtitleOutputAttached,
    EndReached,
    Opening,
    AudioOutputAttached,
    Stopped,
    Paused,
    VideoOutputSelected,
    Buffering,
    EncounteredError,
    TimeChanged,
    Playing,
    PositionChanged,
    PausableChanged,
    TitleChanged,
    VisualPlaying,
    VisualStarted,
    LengthChanged,
    SeekableChanged
}
