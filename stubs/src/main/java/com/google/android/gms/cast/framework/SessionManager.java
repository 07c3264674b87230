/*
 * Stand-in for Google Play services' Cast framework (not served here). It discovers no device by
 * itself: startSession(deviceName) is this stand-in's own call that connects to a named device,
 * so that the project's cast paths can run; endCurrentSession ends it as the real one does.
 */
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    SessionManager() {
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    public void startSession(String deviceName) {
        endCurrentSession(false);
        current = new CastSession(deviceName);
        for (SessionManagerListener<CastSession> listener : listeners)
            listener.onSessionStarted(current, deviceName);
    }

    /**
     * stopCasting is ignored here; in the real framework true also stops the receiver application.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null)
            return;
        current = null;
        session.end();
        for (SessionManagerListener<CastSession> listener : listeners)
            listener.onSessionEnded(session, 0);
    }
}
