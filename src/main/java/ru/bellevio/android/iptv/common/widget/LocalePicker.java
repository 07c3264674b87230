/*
 * Language-choice list preference that builds its labels from locale display names when the layout
 * supplies none, and defaults to "default". Every change goes through a listener that compares the
 * new value with the stored "language" preference. Only when they differ does it show a
 * non-cancelable dialog, handing the new value to ConfirmListener and CancelListener for the OK
 * and Cancel buttons.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.util.LocaleUtils;

/**
 * Лист с выбором языка.
 */
public class LocalePicker extends ListPreferenceWithValue {
    public static final int NO_VALUE = 0;

    private OnPreferenceChangeListener changeListener;

    public LocalePicker(Context context) {
        this(context, null);
    }

    public LocalePicker(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // Labels are derived from the entry values only when no entries were declared, so the two
        // arrays line up index for index.
        if (getEntries() == null || getEntries().length == 0)
            setEntries(LocaleUtils.getLocaleDisplayNames(context, getEntryValues()));

        setDefaultValue("default");

        changeListener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final String newLanguage = newValue.toString();
                SharedPreferences sp =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // Picking the language already stored, or "default" when nothing is stored, shows
                // no dialog at all.
                if (!(newLanguage.equals(sp.getString("language", "default")))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.preference_change_language)
                            .setCancelable(false)
                            .setPositiveButton(R.string.button_ok, new ConfirmListener(LocalePicker.this,
                                    getContext(), newLanguage))
                            .setNegativeButton(R.string.button_cancel, new CancelListener(LocalePicker.this));
                    builder.create().show();

                }
                // Returning false stops the framework from saving the new value itself; any change
                // is left to the dialog's button listeners.
                return false;
            }
        };

        setOnPreferenceChangeListener(changeListener);
    }
}
