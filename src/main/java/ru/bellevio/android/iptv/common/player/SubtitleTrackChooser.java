package ru.bellevio.android.iptv.common.player;

import java.util.function.Predicate;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Chooses the subtitle entry after the channel's current one ("Disable" when none was chosen),
 * wrapping round to "Disable".
 */
final class SubtitleTrackChooser implements Predicate<Object> {

    private final BasePlayerEngine engine;

    SubtitleTrackChooser(BasePlayerEngine engine) {
        this.engine = engine;
    }

    @Override
    public boolean test(Object value) {
        StreamItem item = engine.service.getCurrentItem();
        // With no item playing, false means no track is chosen.
        if (item == null)
            return false;
        BasePlayerEngine.TrackList tracks = (BasePlayerEngine.TrackList) value;
        // A negative saved track counts as 0, "Disable". For example, with 3 entries and current
        // 2: (2 + 1) % 3 = 0, back to Disable.
        int current = Math.max(item.getChannel().getSettings().getSubtitlesTrack(), 0);
        tracks.selected = (current + 1) % tracks.items.size();
        return true;
    }
}
