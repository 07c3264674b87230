/*
 * Wraps the shared CastContext and its SessionManager in one process-wide object. getInstance
 * creates it lazily, and the status methods read the current CastSession. Listeners are registered
 * on the session manager and can be told at once of a session that is already connected.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * The Cast sessions of the app: whether a receiver is connected, which one, and who follows it.
 */
public class ChromecastService {

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static ChromecastService instance;

    private final CastContext castContext;
    private final SessionManager sessionManager;

    private ChromecastService(Context context) {
        castContext = CastContext.getSharedInstance(context);
        sessionManager = castContext.getSessionManager();
    }

    public static synchronized ChromecastService getInstance(Context context) {
        if (instance == null)
            instance = new ChromecastService(context.getApplicationContext());
        return instance;
    }

    /**
     * A receiver can be cast to.
     */
    public boolean isCastAvailable() {
        // Every other cast state, such as not connected, connecting or connected, counts as
        // available.
        return castContext.getCastState() != CastState.NO_DEVICES_AVAILABLE;
    }

    public boolean isConnected() {
        CastSession session = sessionManager.getCurrentCastSession();
        return session != null && session.isConnected();
    }

    /**
     * The receiver's name, or null without a session.
     */
    public String getDeviceName() {
        CastSession session = sessionManager.getCurrentCastSession();
        return session != null ? session.getDeviceName() : null;
    }

    public void disconnect(boolean stopCasting) {
        // A true stopCasting also stops the receiver application; false only ends the session.
        sessionManager.endCurrentSession(stopCasting);
    }

    /**
     * With notifyCurrent, a listener added during a session hears of it at once.
     */
    public void addListener(SessionManagerListener<CastSession> listener, boolean notifyCurrent) {
        sessionManager.addSessionManagerListener(listener, CastSession.class);
        CastSession session = sessionManager.getCurrentCastSession();
        // The replay goes through onSessionResumed with wasSuspended false, and a
        // CastSessionListener folds that into its onSessionStarted.
        if (notifyCurrent && session != null && session.isConnected())
            listener.onSessionResumed(session, false);
    }

    public void removeListener(SessionManagerListener<CastSession> listener) {
        sessionManager.removeSessionManagerListener(listener, CastSession.class);
    }

    public void addCastListener(CastListener listener, boolean notifyCurrent) {
        // Registers the CastListener's inner sessionListener, so removeCastListener must get the
        // same CastListener object to unregister it.
        addListener(listener.sessionListener, notifyCurrent);
    }

    public void removeCastListener(CastListener listener) {
        removeListener(listener.sessionListener);
    }
}
