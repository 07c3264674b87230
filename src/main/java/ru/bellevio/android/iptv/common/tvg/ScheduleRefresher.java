package ru.bellevio.android.iptv.common.tvg;

/**
 * One 10-second tick of the schedule screen, run on the UI thread: rebinds the day lists at the
 * new time, or stops the ticks once the fragment has left its activity.
 */
class ScheduleRefresher implements Runnable {

    private final ScheduleFragment fragment;

    ScheduleRefresher(ScheduleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Once detached, the fragment's adapters are left alone and the ticks are stopped.
        if (!fragment.isAdded()) {
            ScheduleFragment.stopRefresh(fragment);
            return;
        }
        // The time is read once per tick, so every day list binds at the same moment.
        fragment.currentTime = System.currentTimeMillis();
        fragment.pagerAdapter.notifyAdaptersChanged();
    }
}
