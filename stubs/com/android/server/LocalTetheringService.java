/*
 * Stand-in for Android's tethering service (a system service of the host, not rebuilt here): it
 * keeps the interfaces tethered and answers through the caller's listener.
 */
package com.android.server;

import android.net.ConnectivityManager;
import android.net.IIntResultListener;
import android.net.ITetheringConnector;
import android.os.RemoteException;

import java.util.LinkedHashSet;
import java.util.Set;

public class LocalTetheringService extends ITetheringConnector.Default {

    private final Set<String> mTethered = new LinkedHashSet<>();

    @Override
    public synchronized void tether(String iface, String callerPkg, String callingAttributionTag,
            IIntResultListener listener) throws RemoteException {
        // Every interface is accepted with no error here, where Android's tethering can refuse
        // one, for example an unknown interface.
        mTethered.add(iface);
        listener.onResult(ConnectivityManager.TETHER_ERROR_NO_ERROR);
    }

    @Override
    public synchronized void untether(String iface, String callerPkg, String callingAttributionTag,
            IIntResultListener listener) throws RemoteException {
        listener.onResult(mTethered.remove(iface) ? ConnectivityManager.TETHER_ERROR_NO_ERROR
                : ConnectivityManager.TETHER_ERROR_UNKNOWN_IFACE);
    }

    public synchronized Set<String> getTethered() {
        return new LinkedHashSet<>(mTethered);
    }
}
