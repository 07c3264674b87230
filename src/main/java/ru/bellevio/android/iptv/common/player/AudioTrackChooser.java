package ru.bellevio.android.iptv.common.player;

import java.util.function.Predicate;

import ru.bellevio.android.iptv.common.player.playback.StreamItem;

/**
 * Chooses the audio track after the channel's current one, wrapping round; nothing while the
 * engine has no item.
 */
final class AudioTrackChooser implements Predicate<Object> {

    private final BasePlayerEngine engine;

    AudioTrackChooser(BasePlayerEngine engine) {
        this.engine = engine;
    }

    @Override
    public boolean test(Object value) {
        StreamItem item = engine.service.getCurrentItem();
        if (item == null)
            return false;
        BasePlayerEngine.TrackList tracks = (BasePlayerEngine.TrackList) value;
        // An unset track (-1) counts as the first one, so the first switch picks index 1.
        int current = Math.max(item.getChannel().getSettings().getAudioTrack(), 0);
        // With 3 tracks, current 2 gives (2 + 1) % 3 = 0, which wraps back to the first track.
        tracks.selected = (current + 1) % tracks.items.size();
        return true;
    }
}
