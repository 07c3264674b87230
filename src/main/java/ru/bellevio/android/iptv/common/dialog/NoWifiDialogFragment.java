/*
 * Warns that there is no Wi-Fi and offers to open the system Wi-Fi settings or continue. Either
 * button saves the "don't show again" checkbox into AppPreferences; only the enable button also
 * leaves for settings. Closing the dialog any other way saves nothing.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.AppPreferences;

public class NoWifiDialogFragment extends DialogFragment {

    private CheckBox notShowAgainCheckBox;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View content = ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.dialog_no_wifi, null);
        
        notShowAgainCheckBox = content.findViewById(R.id.not_show_again);

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_no_wifi_title)
            .setView(content)
            .setPositiveButton(R.string.dialog_no_wifi_button_enable,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored flag is the inverse of the checkbox: checked stores false so
                        // the dialog stops appearing, unchecked stores true.
                        AppPreferences.get(getActivity()).setShowNoWifiDialog(!notShowAgainCheckBox.isChecked());
                        // Settings open only after saving, so the choice is kept even if the user
                        // never comes back.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                })
            .setNegativeButton(R.string.dialog_no_wifi_button_continue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same save as the enable button, without leaving the app.
                        AppPreferences.get(getActivity()).setShowNoWifiDialog(!notShowAgainCheckBox.isChecked());
                    }
                })
            .create();
    }
}
