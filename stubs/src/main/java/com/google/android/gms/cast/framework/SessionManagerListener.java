/*
 * Stand-in for Google Play services' Cast framework (not served here): only the members this
 * project calls. A Chromecast is a device; see SessionManager for how a session starts here.
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends CastSession> {
    void onSessionStarted(T session, String sessionId);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionEnded(T session, int error);
}
