package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Folds the session callbacks into two: a session that is up (started or resumed) and one that
 * ended.
 */
public abstract class CastSessionListener implements SessionManagerListener<CastSession> {

    protected abstract void onSessionStarted(CastSession session);

    protected abstract void onSessionEnded();

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        onSessionStarted(session);
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        // A resumed session counts as started, so subclasses react the same to a new or a resumed
        // session.
        onSessionStarted(session);
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        // The error code is dropped; a session ended by a failure looks like a normal end.
        onSessionEnded();
    }
}
