package ru.bellevio.android.iptv.common.player;

import android.view.MenuItem;

/**
 * The audio track menu item switches to the next track.
 */
class AudioMenuListener implements MenuItem.OnMenuItemClickListener {

    private final VideoActivity activity;

    AudioMenuListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The activity decides whether the click is consumed.
        return activity.onAudioMenuItem(item);
    }
}
