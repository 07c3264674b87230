/*
 * Lets the user pick files through the system document picker and checks that a chosen playlist
 * can be read before showing it. createPickIntent builds the ACTION_OPEN_DOCUMENT request that
 * both launchIntent and isAvailable use. As a result, this handler counts as available only when
 * some app can answer the same kind of request it launches. openPlaylist first proves the address
 * can be read and only then starts the playlist activity with that address as its data.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.bellevio.android.iptv.common.ConfigExportFragment;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.loader.PlaylistSource;

/**
 * Files through the system document picker, which needs no storage permission (API 30 and up).
 */
public class ScopedStorageHandler extends FileChooserHandler {

    /**
     * Request 104 picks an image, the others a playlist file.
     */
    protected Intent createPickIntent(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Every other request code, including the 102 used by isAvailable, accepts any MIME type.
        intent.setType(requestCode == 104 ? "image/*" : "*/*");
        return intent;
    }

    @Override
    protected void launchIntent(Activity activity, int requestCode) {
        activity.startActivityForResult(createPickIntent(requestCode), requestCode);
    }

    @Override
    public Fragment createFragment() {
        return new ConfigExportFragment();
    }

    /**
     * Shows the export pane inside the given host fragment.
     */
    @Override
    public void showFragment(Fragment fragment, int containerId) {
        fragment.getChildFragmentManager().beginTransaction()
                .replace(containerId, createFragment())
                .commit();
    }

    @Override
    public boolean isAvailable(Context context) {
        // Probes with a playlist request; resolveActivity returns null when no installed app
        // handles ACTION_OPEN_DOCUMENT.
        return createPickIntent(102).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Hands a readable playlist to the playlist screen; a file or document that cannot be read
     * fails here.
     */
    @Override
    protected void openPlaylist(@NonNull PlaylistSource playlistSource, boolean reloadPlaylistEntries,
                                Context context) throws IOException {
        Uri uri = Uri.parse(playlistSource.getUrl());
        if ("content".equals(uri.getScheme())) {
            // The stream is opened only to prove access, and try-with-resources closes it at once;
            // a null stream from the resolver is treated as a missing file.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException(playlistSource.getUrl());
            }
        } else if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            // A bare path has no scheme, so it is checked through the file system like a file
            // address; addresses with other schemes, such as http, are not checked at all.
            if (!new File(uri.getPath()).canRead()) throw new FileNotFoundException(uri.getPath());
        }
        Intent intent = new Intent(context, IptvApplication.getInstance(context).getPlaylistActivityClass());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("reload", reloadPlaylistEntries);
        // CLEAR_TOP reuses a playlist screen already in the task instead of stacking another one,
        // and NEW_TASK lets the call start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
