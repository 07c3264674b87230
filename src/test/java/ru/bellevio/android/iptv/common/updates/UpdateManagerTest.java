/*
 * One test of the update offer: the stub server offers versionCode 2. Lowering the installed
 * versionCode makes a playlist refresh offer an install dialog, and accepting it hands the
 * downloaded package to the system installer through an intent. It reuses ChannelsActivityTest's
 * start, settle and click.
 */
package ru.bellevio.android.iptv.common.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.net.dalsavik.tv.ChannelsActivityTest.click;
import static ru.net.dalsavik.tv.ChannelsActivityTest.settle;
import static ru.net.dalsavik.tv.ChannelsActivityTest.start;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import free.shams.tv.R;
import ru.net.dalsavik.tv.ChannelsActivity;

/**
 * The update check that a playlist load starts on the channel screen, on the stub server's
 * update of versionCode 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateManagerTest {

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Installed as versionCode 2: nothing is offered.
        ChannelsActivity channels = start("list");
        // start sets the installed versionCode to 2, equal to the offered one, so no
        // InstallUpdateDialogFragment exists.
        assertTrue(channels.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof InstallUpdateDialogFragment));

        // At versionCode 1 the offered 2 is newer, and the refresh reloads the playlist, which
        // runs the check again.
        shadowOf(channels.getPackageManager()).getInternalMutablePackageInfo(channels.getPackageName()).versionCode = 1;
        shadowOf(channels).clickMenuItem(R.id.menu_refresh);
        settle();
        // Taps the dialog's install button, found by its text.
        click(channels, channels.getString(R.string.update_dialog_install));
        Intent intent = shadowOf(channels).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The package is exposed as a content URI from the app's own provider, named after the
        // offered version, rather than as a file path.
        assertEquals("content://free.shams.tv.updates/updates/update-2.apk", intent.getData().toString());
    }
}
