/*
 * Stand-in for Google Play services' Cast framework (not served here): the process-wide entry
 * point to the session manager.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static CastContext instance;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null)
            instance = new CastContext();
        return instance;
    }

    /**
     * No device is discovered here; a device is there while a session with it is up.
     */
    public int getCastState() {
        return sessionManager.getCurrentCastSession() != null ? CastState.CONNECTED : CastState.NO_DEVICES_AVAILABLE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
