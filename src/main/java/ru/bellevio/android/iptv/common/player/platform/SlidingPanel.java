/*
 * Holds a panel's open and moving flags, which SlidingPanelsController sets. open, close and show
 * go through the controller, which sets moving for the slide and calls settle when it ends. settle
 * clears moving and runs the shown or hidden listener for where the panel ended up.
 */
package ru.bellevio.android.iptv.common.player.platform;

/**
 * One of the player's side panels. While it slides it is neither open nor closed.
 */
public class SlidingPanel {

    private final SlidingPanelsController controller;
    /**
     * The state the panel is going to, set as soon as a slide starts.
     */
    boolean open;
    boolean moving;
    private Runnable onShown;
    private Runnable onHidden;

    SlidingPanel(SlidingPanelsController controller, boolean open) {
        this.controller = controller;
        this.open = open;
    }

    public void setOnShownListener(Runnable listener) {
        onShown = listener;
    }

    public void setOnHiddenListener(Runnable listener) {
        onHidden = listener;
    }

    public boolean isOpen() {
        return open && !moving;
    }

    public boolean isClosed() {
        return !open && !moving;
    }

    public void open() {
        controller.setOpen(this, true, true);
    }

    public void close() {
        controller.setOpen(this, false, true);
    }

    /**
     * Opens at once, without sliding.
     */
    public void show() {
        controller.setOpen(this, true, false);
    }

    void settle() {
        // A panel that is not moving has nothing to settle, so each listener runs once per slide.
        if (!moving)
            return;
        moving = false;
        // The open flag at the time of settling chooses the listener, so a panel that has finished
        // closing runs onHidden.
        Runnable listener = open ? onShown : onHidden;
        if (listener != null)
            listener.run();
    }
}
