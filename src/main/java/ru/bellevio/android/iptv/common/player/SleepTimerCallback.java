package ru.bellevio.android.iptv.common.player;

import android.app.Activity;

import ru.bellevio.android.iptv.common.player.sleep.timer.SleepTimerRegistry;

/**
 * Follows the sleep timer: while it runs the menu shows the time left; when it has run out, the
 * player closes.
 */
class SleepTimerCallback implements Runnable {

    private final MediaControllerFragment fragment;

    SleepTimerCallback(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity to update or close.
        if (activity == null)
            return;
        // With time left the menu keeps ticking. At zero the player closes only when the service
        // is gone or inactive.
        if (SleepTimerRegistry.getRemainingSeconds() != 0)
            fragment.startMenuTicks();
        else if (PlaybackServiceLocator.getService() == null || !PlaybackServiceLocator.getService().isActive())
            activity.finish();
        // Runs in every case, so the menu shows the new time or drops it.
        activity.invalidateOptionsMenu();
    }
}
