package ru.bellevio.android.iptv.common.ui;

import android.app.Activity;
import android.view.View;
import android.webkit.URLUtil;

import com.google.android.material.snackbar.Snackbar;

import free.shams.tv.R;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.PermissionCallback;
import ru.bellevio.android.iptv.common.util.DeviceUtils;
import ru.bellevio.android.iptv.common.util.AppPreferences;
import ru.bellevio.android.iptv.common.util.IconsLoadTask;
import ru.bellevio.android.iptv.common.util.PermissionRequest;
import ru.bellevio.android.iptv.common.util.StoragePermissionHelper;
import ru.bellevio.android.iptv.common.widget.recycler.AdapterSource;

/**
 * Asks for storage access when a playlist points at an unreadable file URL, then starts one icon
 * load for the whole process.
 */
public class StorageIconsPermission extends StoragePermissionHelper implements
        AdapterSource.Listener {
    /**
     * Static so icons load at most once per process, whatever the number of instances or
     * activities.
     */
    private static final AtomicBoolean iconsRequested = new AtomicBoolean();

    private final Runnable onGranted;

    public StorageIconsPermission(
            Activity activity,
            Runnable onGranted) {
        super(activity, PermissionCallback.Icons);
        this.onGranted = onGranted;
    }

    private void loadIcons() {
        if (getStatus() == PermissionRequest.Status.Granted) {
            Activity activity = getActivity();
            // compareAndSet makes the check and the set one step, so two callers cannot both start
            // the task; it runs last, so an inactive host or icons turned off don't use it up.
            if (isActive() && AppPreferences.get(activity).isLoadIconsEnabled()
                    && iconsRequested.compareAndSet(false, true)) {
                new IconsLoadTask().execute(activity);
            }
        }
    }

    /**
     * After pausing, runs the grant callback and then tries the icon load, both only when the
     * status is Granted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isGranted())
            onGranted.run();
        loadIcons();
    }

    @Override
    protected Snackbar createSnackbar() {
        Activity activity = getActivity();
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        return Snackbar.make(view, R.string.storage_permission_required_to_load_icons,
                5000);
    }

    /**
     * Only file URLs that the device cannot already read trigger a request; null and reachable
     * URLs are ignored.
     */
    public void onFileUrlChanged(String url) {
        if (url != null && !DeviceUtils.isAccessible(getActivity(), url)) {
            if (URLUtil.isFileUrl(url)) {
                request();
                loadIcons();
            }
        }
    }
}
