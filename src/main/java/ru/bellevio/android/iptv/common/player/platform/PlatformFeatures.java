/*
 * Collects device and OS-version checks that other player code reads as static constants, plus two
 * helpers for layout direction and toolbar focus. All values are computed once when the class
 * loads. The version flags are chained, so when a newer flag is true every older flag is true as
 * well. The HTC model check is assigned in the static block, after the field initializers have
 * run.
 */
package ru.bellevio.android.iptv.common.player.platform;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.ActionBarContainer;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.TextUtilsCompat;

import free.shams.tv.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.bellevio.android.iptv.common.reporting.ErrorReporter;

public class PlatformFeatures {

    public static final boolean HAS_ACTION_BAR_FOCUS_FIX = true;

    public static final boolean IS_NOT_HTC_ONE_SERIES;

    public static final boolean IS_RTL_SUPPORTED = true;

    public static final boolean SUPPORTS_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    /**
     * Chaining through the newer flag means SDK 26 sets SUPPORTS_NOUGAT true through the first
     * operand, without comparing against N; the same carries down to SUPPORTS_JELLY_BEAN_MR2.
     */
    public static final boolean SUPPORTS_NOUGAT = SUPPORTS_OREO || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean SUPPORTS_MARSHMALLOW = SUPPORTS_NOUGAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean SUPPORTS_LOLLIPOP = SUPPORTS_MARSHMALLOW || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean SUPPORTS_KITKAT = SUPPORTS_LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public static final boolean SUPPORTS_JELLY_BEAN_MR2 = SUPPORTS_KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * System UI visibility flags by the level that brought them: navigation (14), layout (16),
     * immersive (19).
     */
    public static final boolean hasNavigationFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean hasLayoutFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean hasImmersiveMode = SUPPORTS_KITKAT;

    static {
        // Build.MODEL must match one of these four strings exactly and case-sensitively; any other
        // model string gives true.
        final Set<String> htcSeries = new HashSet<>();
        htcSeries.add("HTC One V");
        htcSeries.add("HTC One S");
        htcSeries.add("HTC One X");
        htcSeries.add("HTC One XL");

        IS_NOT_HTC_ONE_SERIES = !htcSeries.contains(Build.MODEL);
    }

    public static boolean isRtlLayout() {
        // The default locale is read on every call, so a locale change is picked up; with
        // IS_RTL_SUPPORTED fixed at true, the result depends only on that locale's direction.
        return IS_RTL_SUPPORTED && TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Turns off touchscreen-blocks-focus on the app-compat action bar and on its container so they
     * can take focus. Below Lollipop nothing happens, since setTouchscreenBlocksFocus only exists
     * from API 21. Each view is skipped if the activity has no view with that id.
     */
    public static void clearTouchscreenFocusBlock(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                Toolbar action_bar = activity.findViewById(R.id.action_bar);
                if (action_bar != null)
                    action_bar.setTouchscreenBlocksFocus(false);
                ActionBarContainer actionBarContainer = activity.findViewById(R.id.action_bar_container);
                if (actionBarContainer != null)
                    actionBarContainer.setTouchscreenBlocksFocus(false);
            } catch (Exception e) {
                ErrorReporter.getInstance();
            }
        }
    }
}
