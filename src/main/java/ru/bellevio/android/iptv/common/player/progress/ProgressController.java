package ru.bellevio.android.iptv.common.player.progress;

import androidx.appcompat.app.AppCompatActivity;

import ru.bellevio.android.iptv.common.player.BasePlayerEngine;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceLocator;
import ru.bellevio.android.iptv.common.player.scheduler.ScheduledTask;

/**
 * Refreshes a progress view every second while attached, with the live or the catch-up
 * progress, as the playback is.
 */
public class ProgressController {

    private static final long INTERVAL_MS = 1000;

    private final AppCompatActivity activity;
    final ProgressView view;
    private final PlaybackContext context;
    private final SeekHelper seekHelper;
    private boolean attached;

    public ProgressController(AppCompatActivity activity, ProgressView view) {
        this.activity = activity;
        this.view = view;
        this.context = new PlaybackContext(activity);
        this.seekHelper = new SeekHelper(context, this);
    }

    public SeekHelper getSeekHelper() {
        return seekHelper;
    }

    ProgressUpdater getUpdater() {
        if (!context.isLive() && context.getTvgProgram() != null)
            return new CatchupProgressUpdater(context);
        return new LiveProgressUpdater(context);
    }

    public void attach() {
        attached = true;
        // The service may arrive after detach, so the flag is checked again in the callback.
        PlaybackServiceLocator.withService(activity, service -> {
            if (attached)
                tick(service.getPlayer());
        });
    }

    public void detach() {
        attached = false;
    }

    /**
     * Runs on the engine that plays now: a reset or a new engine drops the last one's tasks, and
     * attach starts the ticks again.
     */
    private void tick(BasePlayerEngine engine) {
        PlaybackService service = PlaybackServiceLocator.getService();
        if (!attached || activity.isFinishing() || service == null)
            return;
        // A fresh updater on each tick, so a switch between live and catch-up shows within a
        // second.
        ProgressUpdater updater = getUpdater();
        // An inactive updater leaves the view alone, but the tick still reschedules.
        if (updater.isActive())
            view.updateProgress(updater.createState());
        // Scheduling under PROGRESS replaces any pending tick, so repeated attach calls run one
        // loop per engine.
        service.getPlayer().getScheduler().schedule(ScheduledTask.PROGRESS, this::tick, INTERVAL_MS);
    }
}
