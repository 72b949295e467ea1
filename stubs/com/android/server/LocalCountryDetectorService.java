/*
 * Stand-in for Android's country detector service (a system service of the host, not rebuilt
 * here): it holds the current country and tells its listeners when that changes.
 */
package com.android.server;

import android.location.Country;
import android.location.ICountryDetector;
import android.location.ICountryListener;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class LocalCountryDetectorService extends ICountryDetector.Default {

    private final List<ICountryListener> mListeners = new ArrayList<>();
    private Country mCountry = null;

    @Override
    public synchronized Country detectCountry() {
        return mCountry;
    }

    @Override
    public synchronized void addCountryListener(ICountryListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeCountryListener(ICountryListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void setCountry(Country country) throws RemoteException {
        mCountry = country;
        for (ICountryListener listener : mListeners) {
            listener.onCountryDetected(country);
        }
    }

    public synchronized int getListenerCount() {
        return mListeners.size();
    }
}
