package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.PinCodeHost;
import ru.bellevio.android.iptv.common.util.ParentLock;

/**
 * Puts the parental PIN in front of a change to the locks.
 */
public class ParentControlHelper {
    private final PinCodeHost host;
    private final Context context;
    private final Fragment parentFragment;

    public ParentControlHelper(PinCodeHost host, Context context, Fragment parentFragment) {
        this.host = host;
        this.context = context;
        this.parentFragment = parentFragment;
    }

    /**
     * Runs the listener at once while the locks are open (open, as parental control is off, or
     * the session unlocked); otherwise after the PIN is given. With no PIN yet, one is set first.
     */
    public void requestPinCode(ParentLock lock, boolean open, PinCodeHelper.PinCodeDialogListener listener,
                               boolean initPinCode) {
        if (open || lock.isUnlocked()) {
            // The context goes in both arguments, so a listener that checks its first argument for
            // an owner sees this context.
            listener.onPinCodeAccepted(context, context);
        } else {
            showPinCodeDialog(listener, initPinCode);
        }
    }

    public void requestToggle(ParentLock lock, boolean open, PinCodeHelper.PinCodeDialogListener listener,
                              boolean initPinCode) {
        // Same as requestPinCode.
        requestPinCode(lock, open, listener, initPinCode);
    }

    public void showPinCodeDialog(PinCodeHelper.PinCodeDialogListener listener, boolean initPinCode) {
        PinCodeDialogFragment dialog = PinDialogFactory.create(listener, context,
                initPinCode || !ParentControl.getInstance(context).hasPinCode());
        if (parentFragment != null) {
            // Inside a fragment the dialog goes to its child manager; otherwise it goes to the
            // host's dialogs.
            dialog.show(parentFragment.getChildFragmentManager(), PinCodeDialogFragment.class.getName());
        } else {
            host.getDialogs().show(dialog);
        }
    }
}
