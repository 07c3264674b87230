/*
 * Keeps the parental PIN as a string in the default shared preferences. PinCode reads, checks,
 * sets and clears it under a single key. ParentalControl itself cannot be instantiated and has no
 * state.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.bellevio.android.iptv.common.util.PinCodeStorage;
import ru.bellevio.android.iptv.common.util.PreferenceKeys;

public final class ParentalControl {

    private ParentalControl() {
    }

    /**
     * The parental PIN, kept in the default preferences.
     */
    public static class PinCode implements PinCodeStorage {
        private final SharedPreferences preferences;
        private final String key;

        public PinCode(Context context) {
            this(context, PreferenceKeys.PARENTAL_CONTROL_PIN_CODE);
        }

        /**
         * A subclass can keep a different PIN under its own key in the same preferences.
         */
        protected PinCode(Context context, String key) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            this.key = key;
        }

        /**
         * True as soon as any value is stored under the key; only setPinCode(null) removes it.
         */
        public boolean isSet() {
            return preferences.contains(key);
        }

        @Override
        public boolean checkPinCode(String pinCode) {
            // A null candidate never matches, and the comparison is exact, with no trimming.
            return pinCode != null && pinCode.equals(preferences.getString(key, null));
        }

        @Override
        public void setPinCode(Context context, String pinCode) {
            SharedPreferences.Editor editor = preferences.edit();
            // Passing null clears the PIN, so isSet becomes false.
            if (pinCode == null) {
                editor.remove(key);
            } else {
                editor.putString(key, pinCode);
            }
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }
}
