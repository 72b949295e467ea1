/*
 * Stand-in for Android's network management service (a system service of the host, not rebuilt
 * here): it keeps, in order, the interface and IPv6 changes it is asked for.
 */
package com.android.server;

import android.os.INetworkManagementService;

import java.util.ArrayList;
import java.util.List;

public class LocalNetworkManagementService extends INetworkManagementService.Default {

    private final List<String> mRequests = new ArrayList<>();

    @Override
    public synchronized void setInterfaceUp(String iface) {
        // Only recorded here, where Android's service also brings the interface up through netd.
        mRequests.add("up " + iface);
    }

    @Override
    public synchronized void setInterfaceDown(String iface) {
        mRequests.add("down " + iface);
    }

    @Override
    public synchronized void enableIpv6(String iface) {
        mRequests.add("ipv6 on " + iface);
    }

    @Override
    public synchronized void disableIpv6(String iface) {
        mRequests.add("ipv6 off " + iface);
    }

    /** Each request as "up", "down", "ipv6 on" or "ipv6 off", then the interface. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }
}
