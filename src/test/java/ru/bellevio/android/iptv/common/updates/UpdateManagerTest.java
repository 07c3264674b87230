package ru.bellevio.android.iptv.common.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private File downloaded;

    private void checkAndWait(Context context) throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = executor.getCompletedTaskCount();
        UpdateManager.check(context);
        for (int i = 0; i < 200 && executor.getCompletedTaskCount() == done; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsOnlyANewerVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UpdateDownloadListener listener = file -> downloaded = file;
        UpdateManager.register(listener);

        // The stub serves versionCode 2.
        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        checkAndWait(context);
        assertNull(downloaded);

        shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).versionCode = 1;
        checkAndWait(context);
        assertTrue(downloaded.length() > 0);
        UpdateManager.unregister(listener);
    }

    @Test
    public void installHandsTheApkToTheInstaller() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        File apk = new File(activity.getCacheDir(), "updates/update-2.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        InstallUpdateDialogFragment dialog = new InstallUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putString("apk_file", apk.getAbsolutePath());
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://free.shams.tv.updates/updates/update-2.apk", intent.getData().toString());
    }
}
