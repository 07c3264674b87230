package ru.bellevio.android.iptv.common.player;

import android.view.View;

/**
 * The play/pause button pauses what plays and plays what is paused.
 */
class PauseClickListener implements View.OnClickListener {

    private final MediaControllerView view;

    PauseClickListener(MediaControllerView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        PlaybackService service = PlaybackServiceLocator.getService();
        // Without a service the click does nothing; otherwise the current playing state decides
        // the toggle.
        if (service != null)
            view.togglePlayback(service.getPlayer().isPlaying());
    }
}
