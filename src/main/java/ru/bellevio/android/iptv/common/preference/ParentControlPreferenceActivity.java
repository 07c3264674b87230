/*
 * Parental-control settings screen. It inflates the application's parental-control XML, sets up
 * the change-pin item through PinCodeHelper, and opens the locked-categories dialog behind a pin
 * check. A shared-preference listener re-initialises the pin item whenever the stored pin changes.
 * Whether the categories dialog is showing is saved in the instance state and reopened in
 * onCreate, and the dialog is dismissed when the window detaches.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.parent.ParentControl;
import ru.bellevio.android.iptv.common.parent.PinCodeHelper;
import ru.bellevio.android.iptv.common.parent.PinDialogFactory;
import ru.bellevio.android.iptv.common.widget.LockedCategoriesDialog;

public class ParentControlPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, PinCodeHelper.PinCodeDialogListener {
    
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return null;
        }

        @Override
        public Object[] newArray(int size) {
            return new ParentControlPreferenceActivity[0];
        }
    };
    /**
     * The dialog currently opened; it is kept so it can be dismissed on detach and its showing
     * state saved. It is null until first shown.
     */
    private LockedCategoriesDialog categoriesDialog;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.parental_control_title);

        addPreferencesFromResource(((IptvApplication) getApplication()).getParentalControlSettingsResId());

        PinCodeHelper.initPinCodePreference(getPreferenceScreen()
                .findPreference("parental_control_change_pin"));

        Preference lockedCategories = getPreferenceScreen().findPreference("parental_control_locked_categories");
        // This separate dialog instance only tests whether any categories exist, and the item is
        // disabled when there are none.
        LockedCategoriesDialog lockedCategoriesDialog = new LockedCategoriesDialog(this);
        lockedCategories.setEnabled(!lockedCategoriesDialog.isEmpty());
        lockedCategories.setOnPreferenceClickListener(new LockedCategoriesClickListener(this));

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // A dialog that was open before recreation is reopened directly, without asking for the
        // pin again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("categories_dialog_show"))
            showCategoriesDialog();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("parental_control_pin_code".equals(key)) {
            Preference pin = getPreferenceScreen().findPreference("parental_control_change_pin");
            PinCodeHelper.initPinCodePreference(pin);
        }
    }
    
    private void showCategoriesDialog() {
        // Each call creates a new dialog and replaces the field, so only the latest one is
        // tracked.
        categoriesDialog = new LockedCategoriesDialog(this);
        categoriesDialog.showDialog();
    }

    @Override
    public void onPinCodeAccepted(Object tag, Context context) {
        showCategoriesDialog();
    }

    @Override
    public void onPinCodeCancelled(Object tag) { }

    public boolean onLockedCategoriesClick(Preference preference) {
        Context context = preference.getContext();
        // Without a stored pin, a pin dialog is shown with this activity passed in; with a pin
        // already set, the categories open at once.
        if (!ParentControl.getInstance(context).hasPinCode()) {
            PinDialogFactory.create(this, context, true).show();
        } else {
            showCategoriesDialog();
        }

        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The field is null if the dialog was never shown, so the null check is required.
        if (categoriesDialog != null)
            categoriesDialog.dismiss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved only while a dialog exists and is showing; a missing key reads back as
        // false in onCreate.
        if (categoriesDialog != null && categoriesDialog.getDialog() != null  && categoriesDialog.getDialog().isShowing())
            outState.putBoolean("categories_dialog_show", true);
    }
}
