package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.function.Predicate;

import ru.bellevio.android.iptv.common.util.SelectionState;

public final class AppUtils {

    private AppUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        // Null-safe equality; two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A plain file system path, with no scheme: it can be opened as a file directly.
     */
    public static boolean isFilePath(String location) {
        // Only absolute paths count; a relative path or a file: URI gives false.
        return location != null && location.startsWith("/");
    }

    /**
     * Parses an absolute address; a relative one or one with no scheme is malformed.
     */
    public static URL parseUrl(String address) throws MalformedURLException, URISyntaxException {
        // URI rejects some characters that URL accepts, such as spaces, with URISyntaxException.
        URI uri = new URI(address);
        if (!uri.isAbsolute()) {
            throw new MalformedURLException("Not an absolute address: " + address);
        }
        return uri.toURL();
    }

    /**
     * Shows the dialog even after the host saved its state, where DialogFragment.show would throw.
     */
    public static void showDialog(FragmentManager fragmentManager, DialogFragment dialog) {
        // The class name is the tag, so a second call adds a second dialog with the same tag.
        fragmentManager.beginTransaction()
                .add(dialog, dialog.getClass().getName())
                .commitAllowingStateLoss();
    }

    public static void showToast(Context context, int textResId, int duration) {
        Toast.makeText(context, textResId, duration).show();
    }

    /**
     * Tells whether none, some or all of the rows at the given positions match.
     */
    public static SelectionState getSelectionState(Cursor cursor, List<Integer> positions,
                                                   Predicate<Cursor> predicate) {
        int matched = 0;
        for (int position : positions) {
            // A position the cursor cannot reach counts as not matching. The cursor is left at the
            // last position tried.
            if (cursor.moveToPosition(position) && predicate.test(cursor)) {
                matched++;
            }
        }
        // An empty list of positions gives EMPTY.
        if (matched == 0) return SelectionState.EMPTY;
        return matched == positions.size() ? SelectionState.FULL : SelectionState.PARTIAL;
    }

    /**
     * Sets the window brightness from 0 to 1; a negative value gives back the system brightness.
     */
    public static void applyBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Values above 1 are capped, e.g. 1.5 becomes 1. Values from 0 to 1 pass unchanged.
        params.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.min(brightness, 1f);
        activity.getWindow().setAttributes(params);
    }

    public static String formatPercent(int percent) {
        return percent + "%";
    }

    /**
     * Child fragments get no onHiddenChanged of their own when their parent is hidden or shown.
     */
    public static void dispatchHiddenChanged(Fragment fragment, boolean hidden) {
        // A fragment that is not added has no child manager to ask. Only direct children are told.
        if (!fragment.isAdded()) return;
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            child.onHiddenChanged(hidden);
        }
    }

    /**
     * The time the app was first installed, in milliseconds; 0 when it cannot be read.
     */
    public static long getTimestamp(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is the fallback when the app's own package info cannot be read.
            return 0;
        }
    }
}
