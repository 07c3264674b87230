package ru.bellevio.android.iptv.common.player;

/**
 * The picture plays again after buffering: the button offers pause.
 */
class PlayerEventUiTask implements Runnable {

    private final MediaControllerView.PlayerStateListener listener;

    PlayerEventUiTask(MediaControllerView.PlayerStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // The view is looked up when the task runs, so none is held here.
        listener.getView().setPlayPauseIcon(true);
    }
}
