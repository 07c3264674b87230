/*
 * Text preference whose edit dialog gets a Reset button restoring the android:defaultValue
 * declared in XML. The value is read once in the constructor, kept in a field and also registered
 * as the preference's default.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import free.shams.tv.R;

public class EditTextWithResetPreference extends EditTextPreference {

    private String defaultValue;

    public EditTextWithResetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultValue = readDefaultValue(context,  attrs);
        setDefaultValue(defaultValue);
    }

    protected String readDefaultValue(Context context, AttributeSet attrs) {
        // The raw attribute text is used; a missing attribute yields an empty string, so reset
        // then clears the text. Called from the constructor, so an override runs before a
        // subclass's own fields are initialised.
        String result = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
        return result == null ? "" : result;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setNeutralButton(R.string.button_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetToDefault(EditTextWithResetPreference.this);
            }
        });
    }

    static void resetToDefault(EditTextWithResetPreference editTextPreference) {
        // Replaces the preference's stored text with the default saved at construction.
        editTextPreference.setText(editTextPreference.defaultValue);
    }
}
