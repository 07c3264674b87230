package ru.bellevio.android.iptv.common.util;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import free.shams.tv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.bellevio.android.iptv.common.player.playback.ChannelInfo;

/**
 * Checks of the device and its screen, and the texts and files that depend on them.
 */
public class DeviceUtils {

    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Either the UI mode reports a television or the device declares leanback; with no
        // UiModeManager, only the feature check is left.
        return (uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation, so a device is a tablet or not in both
        // orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPipSupported(Context context) {
        // Picture-in-picture exists from API 26; the feature check covers devices that leave it
        // out.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * A phone held upright shows the channel in a header under the toolbar; elsewhere the
     * toolbar holds it.
     */
    public static boolean showHeader(Context context) {
        return !isTablet(context) && context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean showChannelInToolbar(Context context) {
        return !showHeader(context);
    }

    public static boolean showProgramInToolbar(Context context) {
        return isTablet(context);
    }

    /**
     * Remote controls move the focus even in touch mode.
     */
    public static boolean isFocusableInTouchMode(Context context) {
        return isTelevision(context);
    }

    /**
     * A file address is readable once storage permission is granted or the file itself is
     * readable; any other address needs no permission.
     */
    public static boolean isAccessible(Activity activity, String url) {
        if (!URLUtil.isFileUrl(url)) return true;
        // Either the storage permission or a file that can be read directly; the path comes from
        // the file URL.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED || new File(Uri.parse(url).getPath()).canRead();
    }

    /**
     * The channel's number and name, or the name alone when it has no number.
     */
    public static String getChannelName(Context context, ChannelInfo channel) {
        // Numbers of zero or below are not shown.
        if (channel.getNumber() <= 0) return channel.getName();
        return context.getString(R.string.channel_title_format, channel.getNumber(), channel.getName());
    }

    public static CharSequence formatText(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Copies a picked image into the app's own storage, so it stays readable once the picker's
     * permission ends.
     */
    public static Uri copyImage(Context context, Uri source, String baseName) throws IOException {
        File dir = new File(context.getFilesDir(), "icons");
        // isDirectory is checked first, so a false from mkdirs here means the folder could not be
        // made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A file with the same baseName is overwritten: two copies under one name keep only the
        // last image.
        File target = new File(dir, baseName);
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // The target was already opened, and so emptied, by the time this throws.
            if (in == null) throw new IOException("Cannot open " + source);
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KiB chunks until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return Uri.fromFile(target);
    }
}
