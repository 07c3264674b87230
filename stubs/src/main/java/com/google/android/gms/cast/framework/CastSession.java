/*
 * Stand-in for Google Play services' Cast framework (not served here): a session with one named
 * receiver device.
 */
package com.google.android.gms.cast.framework;

public class CastSession {
    private final String deviceName;
    private boolean connected = true;

    CastSession(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isConnected() {
        return connected;
    }

    void end() {
        connected = false;
    }
}
