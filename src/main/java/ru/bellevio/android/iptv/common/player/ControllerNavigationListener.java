package ru.bellevio.android.iptv.common.player;

import android.view.View;

/**
 * The "next" button plays the next channel of the list.
 */
class ControllerNavigationListener implements View.OnClickListener {

    private final MediaControllerFragment fragment;

    ControllerNavigationListener(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getChannelListFragment().nextChannel();
        // The controls stay up after the switch, so the user can press again.
        fragment.keepControlsVisible();
    }
}
