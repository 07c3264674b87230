/*
 * A one-button dialog whose text comes from the fragment arguments, so it can be rebuilt from them
 * after recreation.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

/**
 * Shows the text of argument "MESSAGE_KEY".
 */
public class MessageDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when the dialog was shown without arguments, and the OK button
        // only dismisses it.
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString("MESSAGE_KEY"))
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
