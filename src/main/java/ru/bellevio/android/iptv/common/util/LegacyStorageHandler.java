package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.ConfigExportCompatFragment;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.loader.PlaylistSource;

/**
 * Files by path on shared storage, with the storage permission (below API 30).
 */
public class LegacyStorageHandler extends FileChooserHandler {

    /**
     * Documents are opened so that their read permission can be persisted; request 104 picks an
     * image.
     */
    @Override
    protected void launchIntent(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(requestCode == 104 ? "image/*" : "*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public Fragment createFragment() {
        return new ConfigExportCompatFragment();
    }

    /**
     * Shows this handler's export fragment inside the given fragment.
     */
    @Override
    public void showFragment(Fragment fragment, int containerId) {
        fragment.getChildFragmentManager().beginTransaction()
                .replace(containerId, createFragment())
                .commit();
    }

    @Override
    public boolean isAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Hands the playlist's address to the playlist activity.
     */
    @Override
    protected void openPlaylist(@NonNull PlaylistSource playlistSource, boolean reloadPlaylistEntries,
                                Context context) {
        Intent intent = new Intent(context,
                IptvApplication.getInstance(context).getPlaylistActivityClass());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(playlistSource.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
