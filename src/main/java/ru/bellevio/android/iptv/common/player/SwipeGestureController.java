/*
 * Turns a drag on the video screen into volume, brightness or channel changes. Each move is
 * measured against the last recorded point. A mostly vertical drag changes volume in one side zone
 * and brightness in the other, while a mostly horizontal drag in the volume-side zone switches
 * channel. gestureMode remembers what the current gesture is doing, so one gesture stays on one
 * control, and swapZones exchanges the two side zones. The class also serves
 * SettingsAction.ScreenEvent: it stores and applies brightness and reports whether a Chromecast
 * session is connected.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.player.platform.PlatformFeatures;
import ru.bellevio.android.iptv.common.player.actions.SettingsAction;
import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Handles gesture on the screen -- volume, brightness and channel switch.
 */
public class SwipeGestureController implements SettingsAction.ScreenEvent {

    private final Activity activity;
    /**
     * handleTouch casts this to VideoActivity for brightness feedback and channel switching.
     */
    private final TouchHandler.Callback host;
    /**
     * Geometry used to scale swipe distances; replaced through setScreenConfig.
     */
    private ScreenConfig screenConfig;

    /**
     * When true, the volume and brightness zones trade sides, and channel swipes follow the volume
     * zone.
     */
    private final boolean swapZones;

    /**
     * Display metrics plus the x and y ranges that swipe distances are divided by.
     */
    static class ScreenConfig {
        DisplayMetrics metrics;
        int xRange;
        int yRange;
        int orientation;

        ScreenConfig(DisplayMetrics metrics, int xRange, int yRange, int orientation) {
            this.metrics = metrics;
            this.xRange = xRange;
            this.yRange = yRange;
            this.orientation = orientation;
        }

        @Override
        public String toString() {
            return "ScreenConfig{" +
                    "metrics=" + metrics +
                    ", xRange=" + xRange +
                    ", yRange=" + yRange +
                    ", orientation=" + orientation +
                    '}';
        }
    }

    /**
     * Control the current gesture is driving: NONE until a swipe passes its threshold, and IGNORE
     * after a volume step could not be applied.
     */
    private GestureMode gestureMode = GestureMode.NONE;

    /**
     * Raw coordinates of the last point a step was taken from; -1 means no point is recorded.
     */
    private float lastX = -1;
    private float lastY = -1;

    private enum GestureMode {
        NONE, VOLUME, BRIGHTNESS, CHANNELS, IGNORE
    }

    SwipeGestureController(Activity activity,
                           TouchHandler.Callback host,
                           ScreenConfig screenConfig,
                           boolean swapZones) {
        this.activity = activity;
        this.host = host;
        this.screenConfig = screenConfig;
        this.swapZones = swapZones;
    }

    @Override
    public void setBrightness(float brightness) {
        AppPreferences.get(activity).setBrightness(brightness);
        AppUtils.applyBrightness(activity, brightness);
    }

    @Override
    public boolean isCasting() {
        return ChromecastService.getInstance(activity).isConnected();
    }

    @Override
    public float getScreenBrightness() {
        final Window window = activity.getWindow();
        float currentBrightness = window.getAttributes().screenBrightness;
        // -1 means no brightness override is set, fall back to a default value
        if (Float.compare(currentBrightness , WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) == 0)
            currentBrightness = 0.6f;
        return currentBrightness;
    }

    /**
     * Detect swipes along X and Y axes and react.
     *
     * @param event MotionEvent
     * @return true if a gesture is being handled
     */
    boolean handleTouch(MotionEvent event, boolean brightnessVolumeEnable, boolean changeChannelEnable) {

        // Deltas are measured from the last recorded point and are zero when none is set, as on
        // the first event after ACTION_UP.
        final float dx = this.lastX != -1 && this.lastY != -1 ? event.getRawX() - this.lastX : 0;
        final float dy = this.lastX != -1 && this.lastY != -1 ? event.getRawY() - this.lastY : 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch resets the mode, so each gesture chooses its control afresh.
                this.lastY = event.getRawY();
                this.gestureMode = GestureMode.NONE;
                this.lastX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE: {
                // After a failed volume step, the rest of the gesture is ignored until the finger
                // lifts.
                if (gestureMode == GestureMode.IGNORE)
                    return false;

                // Ratio of vertical to horizontal travel; above 2 counts as a vertical swipe,
                // below 2 as horizontal, and exactly 2 does nothing. A straight vertical move
                // (dx = 0) gives infinity; no move at all gives NaN, which fails both tests.
                float koeff = Math.abs(dy / dx);
                if (koeff > 2) {
                    if (!brightnessVolumeEnable)
                        return false;

                    if (isCasting())
                        return false;

                    // Movement under 5 percent of yRange is not acted on, and since lastX and
                    // lastY stay put, small moves add up. With yRange 1000, a step fires once the
                    // finger is 50 pixels from the last point.
                    final float swipeY = Math.abs(dy / screenConfig.yRange);

                    if (swipeY < 0.05)
                        return false;

                    this.lastY = event.getRawY();
                    this.lastX = event.getRawX();

                    // The zones split the width in sevenths: x above 4/7 sets isRight, x below 3/7
                    // sets isCenter, and the band between does nothing. With widthPixels 1400, x
                    // over 800 counts as right and x under 600 as the other zone.
                    boolean isRight = Float.compare(7f * lastX , 4 * screenConfig.metrics.widthPixels) > 0;
                    boolean isCenter = !isRight && Float.compare(7f * lastX , 3 * screenConfig.metrics.widthPixels) < 0;

                    if (isCenter || isRight) {
                        // isRight ^ swapZones selects the volume zone: the right one normally, the
                        // other one when swapZones is set.
                        if (isRight ^ swapZones) {
                            if ((gestureMode == GestureMode.NONE ||
                                    gestureMode == GestureMode.VOLUME)
                                    && AppPreferences.get(activity).isVolumeGestureEnabled()
                            ) {
                                // The volume delta is scaled by heightPixels, while brightness
                                // uses yRange; an upward drag (negative dy) gives a positive
                                // delta.
                                final float delta = -dy / screenConfig.metrics.heightPixels;
                                // IGNORE is set before the call so that a missing service or a
                                // rejected adjustment ends the gesture; only a successful step
                                // moves the mode to VOLUME.
                                gestureMode = GestureMode.IGNORE;
                                final PlaybackService playbackService = PlaybackServiceLocator.getService();
                                if (playbackService == null) {
                                    return true;
                                }
                                if (!playbackService.getPlayer().adjustVolume(delta))
                                    return true;

                                gestureMode = GestureMode.VOLUME;
                            }
                        } else {
                            if ((gestureMode == GestureMode.NONE ||
                                    gestureMode == GestureMode.BRIGHTNESS)
                                    && AppPreferences.get(activity).isBrightnessGestureEnabled()) {

                                final float delta = -dy / screenConfig.yRange;

                                // Example: brightness 0.6, dy -100 and yRange 1000 give a delta of
                                // 0.1 and a brightness of 0.7, shown as progress 70. The value is
                                // clamped to 0.01..1.0, so it never reaches zero.
                                final float brightness = Math.min(Math.max(getScreenBrightness() + delta, 0.01f), 1.0f);
                                AppPreferences.get(activity).setBrightness(brightness);
                                AppUtils.applyBrightness(activity, brightness);
                                final int progress = Math.round(brightness * 100);
                                // host must be a VideoActivity here or the cast throws; the
                                // feedback is posted to the UI thread.
                                final VideoActivity videoActivity = (VideoActivity) host;
                                final String text = videoActivity.getString(R.string.brightness) + "\n" + AppUtils.formatPercent(progress);
                                videoActivity.runOnUiThread(new ActivityRunnable(videoActivity, () -> videoActivity.showVolumeInfo(text, progress)));

                                gestureMode = GestureMode.BRIGHTNESS;
                            }
                        }
                    }

                } else if (koeff < 2) {
                    if (!changeChannelEnable)
                        return false;

                    // The same 5 percent threshold as the vertical path, measured against xRange.
                    final float swipeX = Math.abs(dx / screenConfig.xRange);
                    if (swipeX < 0.05)
                        return false;

                    this.lastY = event.getRawY();
                    this.lastX = event.getRawX();

                    boolean isRight = Float.compare(7f * lastX , 4 * screenConfig.metrics.widthPixels) > 0;
                    boolean isCenter = !isRight && Float.compare(7f * lastX , 3 * screenConfig.metrics.widthPixels) < 0;

                    // Channel swipes count only in the volume zone and only once per gesture,
                    // because the mode must still be NONE.
                    if ((isCenter || isRight) && (isRight ^ swapZones)) {
                        if (this.gestureMode == GestureMode.NONE) {
                            // A leftward drag gives a positive swipe and selects the next channel,
                            // and a rightward drag the previous one; an RTL layout flips the sign
                            // so the directions mirror.
                            float swipe = -dx / screenConfig.xRange;
                            if (PlatformFeatures.isRtlLayout())
                                swipe = -swipe;

                            // swipeX has already passed 0.05, so any negative swipe here is a full
                            // step to the previous channel.
                            if (swipe < 0) {
                                if (swipe < 0.05F) {
                                    // swipe from left to right -- previous channel
                                    ((VideoActivity)host).mediaController.getChannelListFragment().previousChannel();
                                    this.gestureMode = GestureMode.CHANNELS;
                                }
                            } else {
                                if (swipe > 0.05F) {
                                    // swipe from right to left -- next channel;
                                    ((VideoActivity)host).mediaController.getChannelListFragment().nextChannel();
                                    this.gestureMode = GestureMode.CHANNELS;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Only IGNORE is cleared on lift; the other modes persist until the next
                // ACTION_DOWN, so this event still reports as handled.
                if (gestureMode == GestureMode.IGNORE)
                    gestureMode = GestureMode.NONE;

                this.lastX = -1;
                this.lastY = -1;
                break;
            }
        }
        // True while the current gesture has taken a control, telling the caller the touch was
        // consumed.
        return gestureMode != GestureMode.NONE;
    }

    /**
     * Replaces the geometry used for later moves; a gesture in progress keeps its mode and last
     * point.
     */
    public void setScreenConfig(ScreenConfig screenConfig) {
        this.screenConfig = screenConfig;
    }

}
