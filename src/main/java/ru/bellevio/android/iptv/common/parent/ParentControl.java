/*
 * Holds one cached ParentControl per application context. It owns the ParentLock that every static
 * accessor returns, and it answers whether a parental PIN is stored.
 */
package ru.bellevio.android.iptv.common.parent;

import android.app.Activity;
import android.content.Context;

import ru.bellevio.android.iptv.common.util.ParentLock;

/**
 * The one parental-control state of the process: the global lock and the PIN.
 */
public final class ParentControl {
    private static ParentControl instance;

    private final Context context;
    private final ParentLock lock;

    private ParentControl(Context context) {
        this.context = context;
        this.lock = new ParentLock(context);
    }

    public static synchronized ParentControl getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A context from a different application object replaces the cached instance, and its lock
        // with it. Otherwise every call returns the same lock.
        if (instance == null || instance.context != application) {
            instance = new ParentControl(application);
        }
        return instance;
    }

    public static ParentLock getLock(Context context) {
        return getInstance(context).lock;
    }

    /**
     * fromContext and fromActivity are aliases of getLock.
     */
    public static ParentLock fromContext(Context context) {
        return getLock(context);
    }

    public static ParentLock fromActivity(Activity activity) {
        return getLock(activity);
    }

    public boolean hasPinCode() {
        // The preferences are read on each call, so a PIN set or removed elsewhere shows up at
        // once.
        return new ParentalControl.PinCode(context).isSet();
    }
}
