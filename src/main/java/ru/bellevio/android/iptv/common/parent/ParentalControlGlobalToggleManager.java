/*
 * Drives a checkbox from the global parental-control lock. A request to change it always goes
 * through the PIN dialog, and ToggleListener applies the change and refreshes the owner's checkbox
 * on both accept and cancel. Subclasses supply the checkbox and must stop listening to it in
 * dispose.
 */
package ru.bellevio.android.iptv.common.parent;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.util.ParentLock;

/**
 * Keeps a checkbox in step with the global parental-control switch; turning it on or off asks
 * for the PIN, or sets one first.
 */
public abstract class ParentalControlGlobalToggleManager {
    private final ParentLock lock;
    private final ParentControlHelper helper;

    protected ParentalControlGlobalToggleManager(Activity activity, PinCodeHost host, Fragment parentFragment) {
        this.lock = ParentControl.getLock(activity);
        this.helper = new ParentControlHelper(host, activity, parentFragment);
    }

    /**
     * Null while there is no checkbox.
     */
    protected abstract Boolean getToggleState();

    protected abstract void setToggleState(boolean checked);

    protected abstract void setToggleListening(boolean listening);

    /**
     * Listening is switched off around the programmatic change, so that setting the box does not
     * count as a user click and start another PIN request.
     */
    public void refreshToggle() {
        if (getToggleState() == null) return;
        setToggleListening(false);
        setToggleState(lock.isEnabled());
        setToggleListening(true);
    }

    /**
     * Unlike ParentControlHelper.requestPinCode, this asks for the PIN even when the session is
     * unlocked. A PIN is still set first when none is stored.
     */
    public void requestToggle(boolean enable) {
        helper.showPinCodeDialog(new ToggleListener(enable), false);
    }

    public void toggle() {
        requestToggle(!lock.isEnabled());
    }

    public void dispose() {
        setToggleListening(false);
    }

    /**
     * Only an owner that implements ParentalControlOwner gets its checkbox refreshed; any other
     * context is left alone.
     */
    private static void refreshToggle(Object context) {
        if (context instanceof ParentalControlOwner) {
            ((ParentalControlOwner) context).getParentalControlManager().refreshToggle();
        }
    }

    /**
     * Switches parental control once the PIN is accepted, and shows the state on the owner's
     * checkbox.
     */
    static class ToggleListener implements PinCodeHelper.PinCodeDialogListener {
        public static final Parcelable.Creator<ToggleListener> CREATOR = new Parcelable.Creator<ToggleListener>() {
            @Override
            public ToggleListener createFromParcel(Parcel in) {
                // enable is written as 1 or 0 and read back as nonzero.
                return new ToggleListener(in.readInt() != 0);
            }

            @Override
            public ToggleListener[] newArray(int size) {
                return new ToggleListener[size];
            }
        };
        private final boolean enable;

        ToggleListener(boolean enable) {
            this.enable = enable;
        }

        @Override
        public void onPinCodeAccepted(Object context, Context contextWrapper) {
            ParentControl.getLock(contextWrapper).setEnabled(enable);
            refreshToggle(context);
        }

        @Override
        public void onPinCodeCancelled(Object context) {
            // The checkbox returns to the unchanged lock state, undoing the user's click.
            refreshToggle(context);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(enable ? 1 : 0);
        }
    }
}
