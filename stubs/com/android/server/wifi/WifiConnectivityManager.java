/*
 * Stand-in for the Wi-Fi service's connectivity manager (host program, not rebuilt here), which
 * runs PNO scans while the screen is off: it keeps the last screen state it was told.
 */
package com.android.server.wifi;

public class WifiConnectivityManager {

    private Boolean mScreenOn = null;

    public synchronized void handleScreenStateChanged(boolean screenOn) {
        // Only stored, where the service's manager also adjusts scanning.
        mScreenOn = screenOn;
    }

    /** The last screen state it was told, or null before the first. */
    public synchronized Boolean getScreenOn() {
        return mScreenOn;
    }
}
