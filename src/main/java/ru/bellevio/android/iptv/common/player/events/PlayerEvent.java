package ru.bellevio.android.iptv.common.player.events;

/**
 * Player events. The hosts switch on the ordinals (VideoActivity, MediaControllerFragment and
 * MediaControllerView), so the order of the constants is part of their contract.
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
