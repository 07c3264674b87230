/*
 * Confirmation-dialog preference: on a positive answer it clears custom icons through
 * CategoryRepository and shows a long toast confirming it.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.AppUtils;
import ru.bellevio.android.iptv.common.provider.CategoryRepository;

public class ClearCustomIconsPreference extends DialogPreference {

    public ClearCustomIconsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Widget layout 0 means no widget is drawn beside the preference.
        setWidgetLayoutResource(0);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancelled or dismissed dialog does nothing, and a missing context also skips the
        // clearing.
        if (!positiveResult) return;

        final Context context = getContext();
        if (context == null) return;

        CategoryRepository repository = new CategoryRepository(context);
        repository.clearCustomIcons();

        AppUtils.showToast(context,
                R.string.preference_clear_custom_icons_done, Toast.LENGTH_LONG);
    }

}
