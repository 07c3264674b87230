package ru.bellevio.android.iptv.common;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;

import ru.bellevio.android.iptv.common.util.AppPreferences;

/**
 * Opens the system file picker for the fragment; the result comes back under request code 103.
 */
public class SelectFileListener implements View.OnClickListener {

    private final Fragment fragment;

    public SelectFileListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // GET_CONTENT with any type and OPENABLE lists every file that can be opened as a stream.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Only a hint: the picker opens in the folder of the last import or export.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(
                new File(AppPreferences.get(view.getContext()).getConfigFolder())));
        // Started from the fragment so its onActivityResult, not the activity's, receives the
        // chosen file.
        fragment.startActivityForResult(intent, 103);
    }
}
