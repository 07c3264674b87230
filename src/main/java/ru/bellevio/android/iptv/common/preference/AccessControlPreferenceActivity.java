/*
 * Settings screen for the access-control password. It inflates the application-supplied preference
 * XML and keeps two items in step with whether a password exists: the change-password title and
 * the reset item's enabled state. A shared-preference listener, registered in onCreate and removed
 * in onDestroy, refreshes both items when the stored pin key changes. ResetPinClickListener asks
 * the user to confirm and then calls back onResetConfirmed.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import free.shams.tv.R;

import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.parent.ChangePasswordClickListener;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;

public class AccessControlPreferenceActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final int DEFAULT_MODE = 0;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.access_control_title);

        // The resource id comes from the application object, so the cast requires this activity to
        // run under IptvApplication.
        addPreferencesFromResource(((IptvApplication) getApplication()).getAccessControlPreferencesXml());

        updatePinPreference();
        updateResetPreference();

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only the pin key triggers a refresh; changes to any other key are ignored.
        if ("access_control_pin_code".equals(key)) {
            updatePinPreference();
            updateResetPreference();
        }
    }

    private void updatePinPreference() {
        // The inflated XML must contain this key, because pin is used without a null check.
        Preference pin = getPreferenceScreen().findPreference(
                "access_control_change_pin");

        Context context = pin.getContext();
        // The title shows change-password when a password is set and set-password otherwise.
        pin.setTitle(context.getString(AccessControlHelper.getInstance(context).hasPassword() ? R.string.preference_change_password
                : R.string.set_password_title));
        pin.setOnPreferenceClickListener(ChangePasswordClickListener.INSTANCE);
    }

    private void updateResetPreference() {
        Preference reset = getPreferenceScreen().findPreference(
                "access_control_reset_parental_control_pin_code");

        // Reset is only enabled when there is a password to clear.
        reset.setEnabled(AccessControlHelper.getInstance(this).hasPassword());

        reset.setOnPreferenceClickListener(new ResetPinClickListener(this));
    }

    public void onResetConfirmed(DialogInterface dialog, int button) {
        Context context = getApplicationContext();
        // The password is cleared first, then every key in RESET_KEYS is removed in a single
        // editor; apply updates memory at once and writes to disk asynchronously.
        AccessControlHelper.getInstance(context).setPassword(context, null);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String key: PreferenceKeys.RESET_KEYS)
            editor.remove(key);
        
        editor.apply();

        // Reload the preference screen so it shows the reset values.
        setPreferenceScreen(null);
        // The items are looked up again after re-inflating, because the old Preference objects
        // went away with the discarded screen.
        addPreferencesFromResource(((IptvApplication) getApplication()).getAccessControlPreferencesXml());
        
        updatePinPreference();
        updateResetPreference();
    }
}
