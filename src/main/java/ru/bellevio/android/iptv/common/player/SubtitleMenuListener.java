package ru.bellevio.android.iptv.common.player;

import android.view.MenuItem;

/**
 * The subtitles menu item switches to the next subtitle track, or none.
 */
class SubtitleMenuListener implements MenuItem.OnMenuItemClickListener {

    private final VideoActivity activity;

    SubtitleMenuListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The activity's result tells the menu whether the click was handled.
        return activity.onSubtitleMenuItem(item);
    }
}
