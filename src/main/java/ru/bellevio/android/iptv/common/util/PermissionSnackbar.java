/*
 * Shows a snackbar about a missing permission, but only when the app's manifest requests that
 * permission, and dismisses it when the host pauses, stops or is destroyed. Subclasses build the
 * snackbar itself. If the system would show a rationale, its action is labelled grant_permission
 * and calls onRejected; otherwise it is labelled system_settings and calls onDenied.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.PermissionCallback;

/**
 * Permission request that shows a snackbar when the permission is declared in the manifest.
 */
public abstract class PermissionSnackbar extends PermissionRequest {
    /**
     * Keeps the latest snackbar so the lifecycle hooks can dismiss it; each new show replaces this
     * reference, and it stays null until the first one.
     */
    private Snackbar snackbar = null;

    public PermissionSnackbar(Activity activity, String permission,
                              PermissionCallback callback, int rationaleMessage) {
        super(permission, callback, rationaleMessage, activity, null);
    }

    public PermissionSnackbar(Fragment fragment, String permission,
                              PermissionCallback callback, int rationaleMessage) {
        // If the fragment is not yet attached, getActivity() returns null, and that null is what
        // gets passed up.
        super(permission, callback, rationaleMessage, fragment.getActivity(), fragment);
    }

    private void dismissSnackbar() {
        if (snackbar != null) snackbar.dismiss();
    }

    @Override
    protected void showPermissionSnackbar() {
        // Check if the permission is declared in the manifest.
        boolean permissionInManifest = false;
        // If the lookup of the app's own package fails, permissionInManifest stays false and
        // nothing is shown.
        try {
            Activity activity = getActivity();
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;

            // requestedPermissions is null when the manifest requests no permissions.
            if (permissions != null) {
                for (String p : permissions) {
                    if (getPermission().equals(p)) {
                        permissionInManifest = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        if (permissionInManifest) {
            snackbar = createSnackbar();
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            // Raises the line limit so a longer rationale text is not cut short.
            textView.setMaxLines(5);

            // This returns true after an earlier refusal that still allows another prompt; when it
            // is false, the action points to the system settings instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), getPermission())) {
                snackbar.setAction(R.string.grant_permission, v -> onRejected());
            } else {
                snackbar.setAction(R.string.system_settings, v -> onDenied());
            }
            snackbar.show();
        }
    }

    protected abstract Snackbar createSnackbar();

    @Override
    protected void onPause() {
        dismissSnackbar();
    }

    @Override
    protected void onStop() {
        dismissSnackbar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissSnackbar();
    }
}
