package ru.bellevio.android.iptv.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import free.shams.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.bellevio.android.iptv.common.PermissionCallback;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoragePermissionHelperTest {

    static class Helper extends StoragePermissionHelper {
        int granted;
        Snackbar snackbar;

        Helper(AppCompatActivity activity) {
            super(activity, PermissionCallback.Files);
        }

        @Override
        protected void onGranted() {
            super.onGranted();
            granted++;
        }

        @Override
        protected Snackbar createSnackbar() {
            View root = getActivity().findViewById(android.R.id.content);
            snackbar = Snackbar.make(root, "files", Snackbar.LENGTH_INDEFINITE);
            return snackbar;
        }
    }

    private ActivityController<AppCompatActivity> start() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.Theme_IPTV);
        return controller.setup();
    }

    @Test
    public void refusalShowsSnackbarAndGrantResumes() {
        ActivityController<AppCompatActivity> controller = start();
        Helper helper = new Helper(controller.get());
        helper.prepare();
        assertFalse(helper.isGranted());
        helper.request();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        int code = PermissionCallback.Files.getRequestCode();
        helper.onRequestPermissionsResult(code + 1, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, helper.granted);
        helper.onRequestPermissionsResult(code, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(helper.snackbar);
        assertEquals(PermissionRequest.Status.Denied, helper.getStatus());

        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        helper.onActivityResult(PermissionCallback.Files.getSettingsRequestCode());
        assertEquals(1, helper.granted);
        assertTrue(helper.isGranted());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.snackbar.isShownOrQueued());
    }

    @Test
    public void grantedPermissionRunsAtOnce() {
        ActivityController<AppCompatActivity> controller = start();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Helper helper = new Helper(controller.get());
        helper.request();
        assertEquals(1, helper.granted);
    }
}
