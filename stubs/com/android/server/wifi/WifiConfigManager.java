/*
 * Stand-in for the Wi-Fi service's configuration manager (host program, not rebuilt here). It
 * holds no scan results, so no network has a scan detail cache.
 */
package com.android.server.wifi;

public class WifiConfigManager {

    public ScanDetailCache getScanDetailCacheForNetwork(int networkId) {
        return null;
    }
}
