/*
 * Locks preference screens behind a PIN dialog by installing click listeners on preferences.
 * setAccessControlLock and setParentalControlLock install a PreferenceLocker or, when no lock
 * applies, clear the listener. A locker consumes the first click and shows a dialog with itself as
 * the listener; on acceptance it replays the click on the list item, and skipNextClick lets that
 * replayed click through to normal handling. The listener interface extends Parcelable so it can
 * travel in dialog arguments; EmptyListener is one shared instance that does nothing.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import free.shams.tv.R;
import ru.bellevio.android.iptv.common.preference.AccessControlPinDialogFactory;
import ru.bellevio.android.iptv.common.util.AppPreferences;

public final class PinCodeHelper {

    /**
     * Shared instance; its CREATOR returns this same object, so unparcelling keeps the single
     * instance.
     */
    public static final EmptyListener emptyListener = new EmptyListener();

    /**
     * A locker is installed only when the caller passes enabled and access control is on in
     * AppPreferences; otherwise null removes any earlier locker.
     */
    public static void setAccessControlLock(PreferenceActivity activity, Preference preference, boolean enabled) {
        if (preference == null) return;
        boolean locked = enabled && AppPreferences.get(activity).isAccessControlEnabled();
        Preference.OnPreferenceClickListener locker = locked ? new AccessControlPreferenceLocker(activity) : null;
        preference.setOnPreferenceClickListener(locker);
    }

    /**
     * The title depends on whether a PIN is already set; clicks go to the shared
     * ChangePinCodeListener.
     */
    public static void initPinCodePreference(Preference preference) {
        Context context = preference.getContext();
        preference.setTitle(context.getString(new ParentalControl.PinCode(context).isSet()
                ? R.string.preference_change_pin_code
                : R.string.set_pin_code_title));
        preference.setOnPreferenceClickListener(ChangePinCodeListener.INSTANCE);

    }

    public static void setParentalControlLock(PreferenceActivity activity, Preference preference) {
        if (preference == null) return;
        // Locks only when a parental PIN is set; otherwise the listener is removed.
        Preference.OnPreferenceClickListener locker = new ParentalControl.PinCode(activity).isSet() ?
                new ParentalControlPreferenceLocker(activity) : null;
        preference.setOnPreferenceClickListener(locker);
    }

    public interface PinCodeDialogListener extends Parcelable {

        /**
         * The first argument is typed Object; PreferenceLocker casts it to PreferenceActivity.
         */
        void onPinCodeAccepted(Object context, Context contextWrapper);

        void onPinCodeCancelled(Object context);

    }

    /**
     * Used to do nothing when PIN code has been accepted.
     */
    static class EmptyListener implements PinCodeDialogListener {
        /**
         * writeToParcel writes nothing, so nothing is read back and the shared instance is
         * returned.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @SuppressWarnings("NullableProblems")
            public EmptyListener createFromParcel(Parcel in) {
                return emptyListener;
            }

            @SuppressWarnings("NullableProblems")
            public PinCodeDialogListener[] newArray(int size) {
                return new EmptyListener[size];
            }
        };

        private EmptyListener() {
        }

        @Override
        public void onPinCodeAccepted(Object context, Context contextWrapper) {
        }

        @Override
        public void onPinCodeCancelled(Object context) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    private static abstract class PreferenceLocker implements Preference.OnPreferenceClickListener, PinCodeDialogListener {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @SuppressWarnings("NullableProblems")
            public PreferenceLocker createFromParcel(Parcel in) {
                // Lockers hold an activity and cannot be rebuilt from a parcel, so recreating one
                // throws.
                throw new UnsupportedOperationException();
            }

            @SuppressWarnings("NullableProblems")
            public PreferenceLocker[] newArray(int size) {
                return new PreferenceLocker[size];
            }
        };
        private final PreferenceActivity activity;
        private Preference preference;
        /**
         * Set on acceptance so the replayed click is not locked again; cleared by that click.
         */
        private boolean skipNextClick;

        public PreferenceLocker(PreferenceActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPinCodeAccepted(Object activity, Context context) {
            skipNextClick = true;
            PreferenceActivity preferenceActivity = (PreferenceActivity) activity;
            preferenceActivity.getListView().performItemClick(null, preference.getOrder(), 0L);
        }

        protected abstract void showPinCodeDialog(PinCodeDialogListener listener, Context activity, boolean noHeader);

        @Override
        public void onPinCodeCancelled(Object context) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (skipNextClick) {
                skipNextClick = false;
                return false;
            }

            this.preference = preference;
            // Passes this locker as the listener, so onPinCodeAccepted on this same object replays
            // the click.
            showPinCodeDialog(this, activity, false);
            return true;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }
    }

    private static class AccessControlPreferenceLocker extends PreferenceLocker {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @SuppressWarnings("NullableProblems")
            public AccessControlPreferenceLocker createFromParcel(Parcel in) {
                throw new UnsupportedOperationException();
            }

            @SuppressWarnings("NullableProblems")
            public AccessControlPreferenceLocker[] newArray(int size) {
                return new AccessControlPreferenceLocker[size];
            }
        };

        public AccessControlPreferenceLocker(PreferenceActivity activity) {
            super(activity);
        }

        @Override
        protected void showPinCodeDialog(PinCodeDialogListener listener, Context activity, boolean noHeader) {
            AccessControlPinDialogFactory.create(listener, activity, noHeader).show();
        }
    }


    private static class ParentalControlPreferenceLocker extends PreferenceLocker {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @SuppressWarnings("NullableProblems")
            public ParentalControlPreferenceLocker createFromParcel(Parcel in) {
                throw new UnsupportedOperationException();
            }

            @SuppressWarnings("NullableProblems")
            public ParentalControlPreferenceLocker[] newArray(int size) {
                return new ParentalControlPreferenceLocker[size];
            }
        };

        public ParentalControlPreferenceLocker(PreferenceActivity activity) {
            super(activity);
        }

        @Override
        protected void showPinCodeDialog(PinCodeDialogListener listener, Context activity, boolean noHeader) {
            PinDialogFactory.create(listener, activity, noHeader).show();
        }
    }
}
