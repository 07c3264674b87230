/*
 * Wraps one view and takes its first state from the view's visibility. setVisible fades the alpha
 * over 200 ms and runs onShow or onHide as soon as the state changes, not when the fade ends. The
 * state changes before the fade starts, so isVisible reports the request while the view is still
 * fading.
 */
package ru.bellevio.android.iptv.common.player.platform;

import android.view.View;

/**
 * Shows and hides a view with a short fade, and tells listeners when it does.
 */
public class ControlsMode {

    public enum ControlsVisibility { SHOW, HIDE }

    private static final long FADE_MS = 200;

    private final View view;
    private ControlsVisibility state;
    private Runnable onShow;
    private Runnable onHide;

    private ControlsMode(View view) {
        this.view = view;
        // Any visibility other than VISIBLE, INVISIBLE as well as GONE, counts as hidden.
        this.state = view.getVisibility() == View.VISIBLE ? ControlsVisibility.SHOW : ControlsVisibility.HIDE;
    }

    public static ControlsMode of(View view) {
        return new ControlsMode(view);
    }

    public void setOnShow(Runnable onShow) {
        this.onShow = onShow;
    }

    public void setOnHide(Runnable onHide) {
        this.onHide = onHide;
    }

    public ControlsVisibility getState() {
        return state;
    }

    public boolean isVisible() {
        return state == ControlsVisibility.SHOW;
    }

    public void setVisible(boolean visible) {
        ControlsVisibility next = visible ? ControlsVisibility.SHOW : ControlsVisibility.HIDE;
        // A repeated request does not restart the fade or run the listeners again.
        if (next == state)
            return;
        state = next;
        // A fade still running is stopped, so the new one starts from the view's current alpha.
        view.animate().cancel();
        if (visible) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(FADE_MS).withEndAction(null);
            if (onShow != null)
                onShow.run();
        } else {
            view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
                // The state is checked again, so the view only goes GONE if it is still meant to
                // be hidden when the fade ends.
                if (state == ControlsVisibility.HIDE)
                    view.setVisibility(View.GONE);
            });
            if (onHide != null)
                onHide.run();
        }
    }
}
