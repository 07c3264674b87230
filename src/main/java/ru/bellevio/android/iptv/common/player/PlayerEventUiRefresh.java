package ru.bellevio.android.iptv.common.player;

/**
 * The first picture of a stream is shown: the progress starts following it.
 */
class PlayerEventUiRefresh implements Runnable {

    private final MediaControllerView.PlayerStateListener listener;

    PlayerEventUiRefresh(MediaControllerView.PlayerStateListener listener) {
        this.listener = listener;
    }

    /**
     * The view is taken from the listener when the task runs, not when it is built.
     */
    @Override
    public void run() {
        listener.getView().startProgressUpdates();
    }
}
