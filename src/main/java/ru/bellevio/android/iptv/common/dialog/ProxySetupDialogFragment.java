/*
 * Offers to set up a proxy: the setup button opens the proxy setup screen whose activity class
 * IptvApplication supplies, and Cancel closes the dialog. The class is looked up when the button
 * is clicked, not when the dialog is built.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.IptvApplication;

public class ProxySetupDialogFragment extends DialogFragment {
    public static final int DEFAULT_CODE = 0;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_proxy_title)
                .setMessage(R.string.dialog_proxy_message)
                .setPositiveButton(
                        R.string.dialog_proxy_button_setup,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentActivity activity = getActivity();
                                // Taking the target from IptvApplication means this dialog names
                                // no concrete setup activity itself.
                                Class<?> proxySetupActivityClass = IptvApplication
                                        .getInstance(activity)
                                        .getProxySetupActivityClass();

                                // The activity serves as the Intent's context; the dialog closes
                                // after the click as AlertDialog buttons do.
                                startActivity(new Intent(activity, proxySetupActivityClass));
                            }
                        })
                .setNegativeButton(
                        R.string.button_cancel,
                        new DialogInterface.OnClickListener() {
                            // Empty listener; pressing Cancel only dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create();
    }
}
