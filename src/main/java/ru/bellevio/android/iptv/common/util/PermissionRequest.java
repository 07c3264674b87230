package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import ru.bellevio.android.iptv.common.PermissionCallback;

/**
 * Asks for one runtime permission for an activity or a fragment: the system dialog first, then,
 * after a refusal, the subclass's message with a way to ask again or to open the system settings.
 * It follows its host's lifecycle by itself.
 */
public abstract class PermissionRequest {

    public enum Status {
        NotRequested,
        Requested,
        Granted,
        Denied
    }

    private final String permission;
    private final PermissionCallback callback;
    private final int rationaleMessage;
    private final Activity activity;
    private final Fragment fragment;
    private Status status = Status.NotRequested;

    /**
     * Held in a field, so onDestroy can remove the same instance.
     */
    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_PAUSE) {
            onPause();
        } else if (event == Lifecycle.Event.ON_STOP) {
            onStop();
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            onDestroy();
        }
    };

    public PermissionRequest(String permission, PermissionCallback callback, int rationaleMessage,
                             Activity activity, @Nullable Fragment fragment) {
        this.permission = permission;
        this.callback = callback;
        this.rationaleMessage = rationaleMessage;
        this.activity = activity;
        this.fragment = fragment;
        // The fragment's lifecycle comes first. An activity that is not a LifecycleOwner gets no
        // observer, and then onPause, onStop and onDestroy are not called by themselves.
        LifecycleOwner owner = fragment != null ? fragment
                : activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
        if (owner != null) {
            owner.getLifecycle().addObserver(lifecycleObserver);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public String getPermission() {
        return permission;
    }

    public Status getStatus() {
        // This only moves the status to Granted; it never moves it back.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            status = Status.Granted;
        }
        return status;
    }

    public boolean isGranted() {
        return getStatus() == Status.Granted;
    }

    /**
     * True while the host can still act on the answer.
     */
    public boolean isActive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Starts a new attempt: a refusal of an earlier one no longer counts.
     */
    public void prepare() {
        // Reset before the check, so a permission already given still reads Granted.
        status = Status.NotRequested;
        getStatus();
    }

    /**
     * Runs onGranted at once when the permission is there, otherwise asks the system for it.
     */
    public void request() {
        if (isGranted()) {
            onGranted();
            return;
        }
        // The answer comes back through onRequestPermissionsResult.
        status = Status.Requested;
        String[] permissions = {permission};
        if (fragment != null) {
            // The result of a fragment's request goes to that fragment's
            // onRequestPermissionsResult.
            fragment.requestPermissions(permissions, callback.getRequestCode());
        } else {
            ActivityCompat.requestPermissions(activity, permissions, callback.getRequestCode());
        }
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Results with another request code belong to other requests.
        if (requestCode != callback.getRequestCode()) return;
        // An empty result array, as from a cancelled request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            status = Status.Granted;
            onGranted();
        } else {
            status = Status.Denied;
            showPermissionSnackbar();
        }
    }

    /**
     * Back from the system settings page: the permission may have been given there.
     */
    public void onActivityResult(int requestCode) {
        // On return from settings, there is always an outcome: onGranted, or the snackbar.
        if (requestCode != callback.getSettingsRequestCode()) return;
        if (isGranted()) {
            onGranted();
        } else {
            status = Status.Denied;
            showPermissionSnackbar();
        }
    }

    protected void onGranted() {
        status = Status.Granted;
    }

    /**
     * The user asks again after a refusal.
     */
    protected void onRejected() {
        // Reset first, so request asks the system again.
        status = Status.NotRequested;
        request();
    }

    /**
     * The system no longer shows its dialog, so the user is sent to the app's settings page,
     * with a tip on what to change there.
     */
    protected void onDenied() {
        status = Status.Denied;
        // The tip appears before the settings page opens.
        Toast.makeText(activity, rationaleMessage, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        if (fragment != null) {
            fragment.startActivityForResult(intent, callback.getSettingsRequestCode());
        } else {
            activity.startActivityForResult(intent, callback.getSettingsRequestCode());
        }
    }

    protected abstract void showPermissionSnackbar();

    protected abstract void onPause();

    protected abstract void onStop();

    /**
     * The host is destroyed; the request stops following it.
     */
    public void onDestroy() {
        // The same owner the constructor chose.
        LifecycleOwner owner = fragment != null ? fragment
                : activity instanceof LifecycleOwner ? (LifecycleOwner) activity : null;
        if (owner != null) {
            owner.getLifecycle().removeObserver(lifecycleObserver);
        }
    }
}
