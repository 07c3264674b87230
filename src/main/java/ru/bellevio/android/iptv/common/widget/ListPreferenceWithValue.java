package ru.bellevio.android.iptv.common.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose summary is the chosen entry.
 */
public class ListPreferenceWithValue extends ListPreference {

    public ListPreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        // The summary follows the stored value. It is null when that value matches none of the
        // entries.
        return getEntry();
    }

    /**
     * Saves the value the user confirmed and recreates the screen, so that it shows in the new
     * setting.
     */
    static class ConfirmListener implements DialogInterface.OnClickListener {
        private final ListPreferenceWithValue preference;
        private final Context context;
        private final String value;

        ConfirmListener(ListPreferenceWithValue preference, Context context, String value) {
            this.preference = preference;
            this.context = context;
            this.value = value;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // setValue stores the value before the screen is rebuilt, so the recreated screen
            // reads the new setting. With a context that is not an Activity, the value is still
            // saved but nothing is recreated.
            preference.setValue(value);
            if (context instanceof Activity) {
                ((Activity) context).recreate();
            }
        }
    }

    /**
     * Closes the dialog and keeps the stored value.
     */
    static class CancelListener implements DialogInterface.OnClickListener {

        CancelListener(ListPreferenceWithValue preference) {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
