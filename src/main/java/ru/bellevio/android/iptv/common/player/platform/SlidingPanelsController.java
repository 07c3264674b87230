package ru.bellevio.android.iptv.common.player.platform;

import android.os.Bundle;
import android.view.View;

/**
 * The channels and categories panels, which slide in from the start edge in one strip: the
 * categories list, then the channel list (then the guide). Closed, the strip is off screen; with
 * the channels open only the channel list shows; with the categories open all of it does.
 */
public class SlidingPanelsController {

    private final View root;
    private final int fullCenterWidth;
    private final int categoriesWidth;
    private final int animMs;
    private final SlidingPanel channels;
    private final SlidingPanel categories;
    private Runnable pending;

    public SlidingPanelsController(View panelsRoot, int screenWidth, int fullCenterWidth, int channelsWidth,
                                   int categoriesWidth, int animMs, Bundle savedState, boolean fullScreenTvg) {
        this.root = panelsRoot;
        // A full-screen guide covers the screen, so closing slides the whole width away.
        this.fullCenterWidth = fullScreenTvg ? Math.max(screenWidth, fullCenterWidth) : fullCenterWidth;
        this.categoriesWidth = categoriesWidth;
        this.animMs = animMs;
        boolean channelsOpen = savedState != null && savedState.getBoolean("panels_channels", false);
        boolean categoriesOpen = savedState != null && savedState.getBoolean("panels_categories", false);
        // Open categories imply open channels, so the channels are restored open with them.
        channels = new SlidingPanel(this, channelsOpen || categoriesOpen);
        categories = new SlidingPanel(this, categoriesOpen);
        root.animate().cancel();
        // The restored position is set without a slide.
        root.setTranslationX(target());
    }

    public SlidingPanel getChannelsPanel() {
        return channels;
    }

    public SlidingPanel getCategoriesPanel() {
        return categories;
    }

    public void openCategories() {
        categories.open();
    }

    public void closeCategories() {
        categories.close();
    }

    public void showChannels() {
        channels.open();
    }

    public void saveState(Bundle state) {
        // Target states are saved, so a slide under way is saved as finished.
        state.putBoolean("panels_channels", channels.open);
        state.putBoolean("panels_categories", categories.open);
    }

    /**
     * Closed, the strip sits a full width to the left. With the channels only open, the categories
     * list (say 300 px) stays off screen at -300. With both open it sits at 0.
     */
    private float target() {
        if (!channels.open)
            return -fullCenterWidth;
        return categories.open ? 0 : -categoriesWidth;
    }

    void setOpen(SlidingPanel panel, boolean open, boolean animate) {
        // A panel still sliding toward the same state goes through again.
        if (panel.open == open && !panel.moving)
            return;
        // A slide still under way ends where it was going before the next one starts.
        root.animate().cancel();
        // Cancelling skips the slide's end action, so its panels settle here and their listeners
        // fire before the new slide.
        if (pending != null)
            pending.run();
        panel.open = open;
        panel.moving = true;
        // The categories show only beside the channels: opening them opens the channels, closing
        // the channels closes them.
        SlidingPanel other = null;
        if (panel == categories && open && !channels.open)
            other = channels;
        else if (panel == channels && !open && categories.open)
            other = categories;
        if (other != null) {
            other.open = open;
            other.moving = true;
        }
        SlidingPanel follower = other;
        Runnable done = () -> {
            // pending is cleared first, so a listener that starts another slide doesn't settle
            // these panels twice.
            pending = null;
            panel.settle();
            if (follower != null)
                follower.settle();
        };
        pending = done;
        if (animate) {
            // The slide starts from wherever the strip is now and always takes animMs.
            root.animate().translationX(target()).setDuration(animMs).withEndAction(done);
        } else {
            root.setTranslationX(target());
            // Without a slide, the listeners fire before setOpen returns.
            done.run();
        }
    }
}
