/*
 * Routes results from the system pickers back into the app. A picked playlist file is either
 * opened through the subclass's openPlaylist or passed to the playlist activity as a VIEW intent,
 * and a picked image becomes a category icon. pickImage stores a category id and name and then
 * launches request 104. onActivityResult reads and clears that pending pair when the result
 * arrives, so both calls must go through the same instance. Subclasses supply how pickers are
 * launched, how playlists are opened and the file-browser fragment.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import free.shams.tv.R;

import java.io.IOException;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.catchup.CatchupResolver;
import ru.bellevio.android.iptv.common.loader.PlaylistSource;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;
import lib.iptv.core.playlist.PlaylistParams;
import lib.iptv.core.playlist.PlaylistFormat;

public abstract class FileChooserHandler {

    /**
     * Chosen once, when the class loads, from the running SDK level: a scoped-storage handler from
     * Android 11 (R) on, a legacy one below it.
     */
    static public FileChooserHandler instance = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? new ScopedStorageHandler()
            : new LegacyStorageHandler();
    /**
     * Category id set by pickImage and read by the 104 result; null means no image pick is
     * waiting, so a 104 result arriving without one is ignored.
     */
    private Long pendingId;
    private String pendingName;

    public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled pickers and results without data are dropped here, and any pending image
        // fields are then left as they are.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Load playlist from file browser.
                case 102: {
                    Uri uri = data.getData();

                    if (uri != null) {
                        try {
                            String url = uri.toString();

                            // Content URIs get a persistable read grant so the file can be opened
                            // again later; file paths and other URL kinds skip this.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                                    URLUtil.isContentUrl(url)) {
                                activity.getContentResolver().takePersistableUriPermission(uri,
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            // fromUri or openPlaylist may throw IOException, and the user then
                            // sees a toast naming the URI.
                            PlaylistSource source = PlaylistSource.fromUri(url);

                            openPlaylist(source, true, activity);
                        } catch (IOException e) {
                            Toast.makeText(activity, activity.getString(R.string.cannot_open_file, uri), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Request 101 does not open the playlist here; it forwards the URI to the app's
                // playlist activity, with format detection left automatic and autoplay turned off.
                case 101: {
                    Uri uri = data.getData();

                    if (uri != null) {
                        String url = uri.toString();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                                URLUtil.isContentUrl(url)) {
                            activity.getContentResolver().takePersistableUriPermission(uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        PlaylistParams playlistParams =
                                new PlaylistParams(
                                        PlaylistFormat.AUTODETECT,
                                        null,
                                        -1);

                        // The activity class comes from the application object, so that object
                        // must be an IptvApplication or the cast throws ClassCastException.
                        Intent intent = new Intent(activity,
                                ((IptvApplication) activity.getApplication()).getPlaylistActivityClass());
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.putExtra("autoplay_disabled", true);
                        // CLEAR_TOP closes the activities above an already running playlist
                        // activity in the task instead of stacking another copy on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        CatchupResolver.putPlaylistParams(intent, playlistParams);

                        intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.TRUE);

                        activity.startActivity(intent);
                    }
                    break;
                }
                case 104: {
                    Long id = pendingId;
                    if (id != null) {
                        String name = pendingName;
                        Uri uri = data.getData();
                        if (uri != null) {
                            try {
                                // copyImage receives the id as a string, and the URI it returns,
                                // not the picker's, is what updateIcon saves for the category
                                // name.
                                uri = DeviceUtils.copyImage(activity, uri, String.valueOf(id));
                                new CategoryRepository(activity).updateIcon(name, uri);
                            } catch (Exception e) {
                                // Any failure in copying or saving shows a toast, unless the
                                // activity is already finishing.
                                if (!activity.isFinishing())
                                    Toast.makeText(activity, R.string.cannot_load_image, Toast.LENGTH_LONG).show();
                            }
                        }
                        // Cleared even when the picker returned no URI, so a later 104 result
                        // without a new pickImage call does nothing.
                        pendingId = null;
                        pendingName = null;
                    }
                    break;
                }
            }
        }
    }

    protected abstract void launchIntent(Activity activity, int requestCode);

    public abstract Fragment createFragment();

    /**
     * A second call before the result arrives overwrites the first id and name, so only the latest
     * pick gets the image.
     */
    public void pickImage(Activity activity, long id, String name) {
        this.pendingId = id;
        this.pendingName = name;
        launchIntent(activity, 104);
    }

    /**
     * Unlike the picker path, an IOException here is caught with no toast, so the call returns
     * normally either way.
     */
    public void loadPlaylist(Context context, PlaylistSource source, boolean reload) {
        try {
            FileChooserHandler.this.openPlaylist(source, reload, context);
        } catch (IOException e) {
        }
    }
    public abstract void showFragment(Fragment fragment, int containerId);

    public abstract boolean isAvailable(Context context);

    protected abstract void openPlaylist(@NonNull PlaylistSource playlistSource, boolean reloadPlaylistEntries, Context context)
            throws IOException;

}
