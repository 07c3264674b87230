/*
 * Fixes the permission snackbar to WRITE_EXTERNAL_STORAGE, with the storage settings tip as its
 * message, for either an activity or a fragment host; subclasses still build the snackbar.
 */
package ru.bellevio.android.iptv.common.util;

import android.Manifest;
import android.app.Activity;

import androidx.fragment.app.Fragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.PermissionCallback;

public abstract class StoragePermissionHelper extends PermissionSnackbar {
    public StoragePermissionHelper(Activity activity, PermissionCallback callback) {
        super(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback,
                R.string.storage_permission_settings_tip);
    }

    public StoragePermissionHelper(Fragment fragment, PermissionCallback callback) {
        super(fragment, Manifest.permission.WRITE_EXTERNAL_STORAGE, callback,
                R.string.storage_permission_settings_tip);
    }
}
