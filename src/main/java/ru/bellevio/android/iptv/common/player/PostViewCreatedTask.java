package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.AppContainer;

/**
 * Once the controls are laid out, they follow the item that plays (onDestroy stops that).
 */
class PostViewCreatedTask implements Runnable {

    private final MediaControllerFragment fragment;

    PostViewCreatedTask(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // observeForever has no lifecycle, so a fragment already removed must not start observing.
        if (fragment.isAdded())
            AppContainer.getInstance().getCurrentItem().observeForever(fragment);
    }
}
