package ru.bellevio.android.iptv.common.player;

import android.app.Activity;

/**
 * Runs its task only while the activity is alive, so a late post does not touch a dead screen.
 */
class ActivityRunnable implements Runnable {

    private final Activity activity;
    private final Runnable runnable;

    ActivityRunnable(Activity activity, Runnable runnable) {
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        // An activity destroyed for recreation is not finishing, so both checks are needed.
        if (!activity.isFinishing() && !activity.isDestroyed())
            runnable.run();
    }
}
