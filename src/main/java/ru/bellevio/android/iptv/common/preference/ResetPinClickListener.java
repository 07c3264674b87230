/*
 * Click handler for the reset-pin item: it asks for confirmation in a non-cancelable yes/no dialog
 * and, on yes, calls the activity's onResetConfirmed. A no answer is handled by
 * CancelDialogListener.
 */
package ru.bellevio.android.iptv.common.preference;

import android.preference.Preference;

import androidx.appcompat.app.AlertDialog;

import free.shams.tv.R;

public final class ResetPinClickListener implements Preference.OnPreferenceClickListener {
    public final AccessControlPreferenceActivity activity;

    public ResetPinClickListener(AccessControlPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // No dialog is shown on an activity that is finishing, but the click still counts as
        // handled.
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Because the dialog is not cancelable, back or outside taps cannot close it, and the
            // user must pick yes or no.
            builder.setMessage(R.string.access_control_reset_password_dialog_title).setCancelable(false).setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {
                activity.onResetConfirmed(dialogInterface, i);
            });
            builder.setNegativeButton(android.R.string.no, CancelDialogListener.INSTANCE);
            builder.create().show();
        }
        return true;
    }
}
