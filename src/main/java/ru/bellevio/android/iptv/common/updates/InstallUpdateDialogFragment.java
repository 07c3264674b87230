/*
 * Shows a confirmation dialog for a downloaded update and, on Install, hands the APK to the system
 * package installer through a content uri.
 */
package ru.bellevio.android.iptv.common.updates;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import java.io.File;

/**
 * Offers to install the downloaded APK of argument "apk_file" through the system installer.
 */
public class InstallUpdateDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the fragment has no arguments.
        File apk = new File(requireArguments().getString("apk_file"));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.update_dialog_title)
                .setMessage(R.string.update_dialog_message)
                .setPositiveButton(R.string.update_dialog_install, (dialog, which) -> install(apk))
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }

    private void install(File apk) {
        Context context = requireContext();
        // getUriForFile throws unless a FileProvider with this authority is declared and its paths
        // cover the file; a content uri is used because file uris cannot be handed to other apps
        // on newer Android.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
