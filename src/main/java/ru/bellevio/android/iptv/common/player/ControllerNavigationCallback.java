package ru.bellevio.android.iptv.common.player;

import android.view.View;

/**
 * The "previous" button plays the previous channel of the list.
 */
class ControllerNavigationCallback implements View.OnClickListener {

    private final MediaControllerFragment fragment;

    ControllerNavigationCallback(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getChannelListFragment().previousChannel();
        // The controls stay up after the switch, so the user can press again.
        fragment.keepControlsVisible();
    }
}
