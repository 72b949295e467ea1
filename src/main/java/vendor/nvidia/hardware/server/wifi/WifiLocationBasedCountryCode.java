/*
 * Chooses the country code handed to the Wi-Fi driver and keeps it current, drawing on the SIM,
 * the platform country detector, location fixes and a factory value. Broadcast receivers for
 * supplicant state, SIM and subscription changes, location provider changes and a one-minute
 * timeout alarm all drive getLocationUpdate, which either starts the SIM check, the location
 * listeners and the detector listener or tears them down. Every source passes its code to
 * setCountryCodeNV(String), which can refuse it, swap an unmapped code for the factory code and
 * skip repeats, before setCountryCodeNative writes it natively and persists it in the global
 * setting wifi_country_code_nv. Start requests are dropped while the last recorded set is under an
 * hour old.
 */
package vendor.nvidia.hardware.server.wifi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Country;
import android.location.CountryDetector;
import android.location.CountryListener;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.server.wifi.WifiNative;
import com.android.server.wifi.WifiStateMachine;

public class WifiLocationBasedCountryCode {
    private static final String TAG = "WifiLocationBasedCountryCode";
    /**
     * Static, so enableVerboseLogging switches debug logging for every instance at once.
     */
    private static boolean DBG = false;

    private Context mContext = null;
    private CountryDetector mCountryDetector;
    private LocationManager mLocationManager;
    private LocationListener mLocationListeners[];
    /**
     * Static and overwritten by each constructor; its handler runs the delayed retry and
     * detector-poll runnables.
     */
    private static WifiStateMachine mWifiStateMachine = null;
    private final NvWifiNative mNvWifiNative;

    /**
     * 3,600,000 ms; serves as the expiry window, the GPS minimum update interval and the delay
     * before retrying after a timeout.
     */
    private static final int ONE_HOUR = 60*60*1000;

    /**
     * Last code the native layer accepted; setCountryCodeNV skips codes equal to it, and it is
     * reset to null when the supplicant stops.
     */
    private String mLastSetCountryCodeNV;
    private String mSetCountryCodeNV;
    private boolean mFacotryCountryCodeEnabled;
    private boolean mLocationBasedCountryCodeEnabled;
    /**
     * elapsedRealtime in ms of the last set from a listener, the detector or a SIM broadcast; 0
     * means never, which isCountryCodeExpired treats as expired.
     */
    private long mLastCountryCodeSetTime = 0;
    /**
     * Recorded when lookups start and zeroed when they stop.
     */
    private long mGetLocationUpdateStartedTime = 0;
    private AlarmManager mAlarmManager;
    private PendingIntent mLocationTimeoutIntent;
    private CountryListener mCountryListener;
    /**
     * Last non-empty code reported by the detector, or the persisted setting when the detector has
     * no answer; getCountryIso returns it.
     */
    private String mCountryIso;
    private NvFctCountryCode mNvFctCountryCode;
    /**
     * These reason strings are only written to the log by getLocationUpdate and do not change its
     * behaviour.
     */
    public final String REASON_WIFI_ON = "WiFi Enabled";
    public final String REASON_WIFI_CONNECT = "WiFi Connected";
    public final String REASON_INTERNET = "Internet available";
    public final String REASON_SCHEDULED = "Scheduled";
    public final String REASON_PROVIDER_ENABLED = "Provider Enabled";
    public final String REASON_WIFI_OFF = "WiFi Disabled";
    public final String REASON_WIFI_NO_INET = "No Internet";
    public final String REASON_TIMEOUT = "Timeout";
    public final String REASON_LOCATION_CHANGED = "Location Changed";
    public final String REASON_COUNTRY_DETECTED = "Country Detected";
    public final String REASON_PROVIDER_DISABLED = "Provider Disabled";

    /**
     * Tracks supplicant state from its broadcast; a location provider being enabled restarts
     * lookups only while this is true.
     */
    private boolean mSupplicantStarted = false;
    private static final String ACTION_LOCATION_TIMEOUT =
        "com.android.server.WifiManager.action.LOCATION_TIMEOUT";

    private static final String SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private static final String ACTION_SUBINFO_CONTENT_CHANGE =
        "android.intent.action.ACTION_SUBINFO_CONTENT_CHANGE";
    private static final String ACTION_SUBINFO_RECORD_UPDATED =
        "android.intent.action.ACTION_SUBINFO_RECORD_UPDATED";

    /**
     * One instance per provider; a fix is used only as a trigger to query the country detector,
     * not for its coordinates.
     */
    private class LocationListener implements android.location.LocationListener {
        String mProvider;

        public LocationListener(String provider) {
            mProvider = provider;
        }

        public void onLocationChanged(Location location) {
            // getCountryIso returns null when the detector answers only from the locale, so such a
            // fix changes nothing.
            String countrycode = getCountryIso();
            if (countrycode != null && !countrycode.isEmpty()) {
                setCountryCodeNV(countrycode);
                mLastCountryCodeSetTime = android.os.SystemClock.elapsedRealtime();
                // Once a code is set, all lookups are stopped and the hourly retry posted by the
                // timeout receiver is cancelled.
                getLocationUpdate(false, REASON_LOCATION_CHANGED);
                mWifiStateMachine.getHandler().removeCallbacks(runnableGetLocationUpdate);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (DBG) Log.d(TAG, "country onStatusChanged: " + provider);
        }

        public void onProviderEnabled(String provider) {
            if (DBG) Log.d(TAG, "country onProviderEnabled: " + provider);
        }

        public void onProviderDisabled(String provider) {
            if (DBG) Log.d(TAG, "country onProviderDisabled: " + provider);
        }
    }

    public WifiLocationBasedCountryCode(Context context, WifiStateMachine wsm,
        WifiNative wn, NvFctCountryCode nvFctcc) {
        mContext = context;
        mWifiStateMachine = wsm;
        mNvWifiNative = NvWifiNative.getWlanNativeInterface();
        mNvFctCountryCode = nvFctcc;

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The same PendingIntent object is kept, so every alarm set and cancel in
        // getLocationUpdate targets a single alarm.
        Intent intent = new Intent(ACTION_LOCATION_TIMEOUT, null);
        intent.setPackage(mContext.getPackageName());
        mLocationTimeoutIntent = PendingIntent.getBroadcast(mContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // SystemProperties.get returns an empty string when the property is unset, so any
        // non-empty value enables the factory code.
        mFacotryCountryCodeEnabled = !SystemProperties.get("ro.factory.wifi").equals("");
        // Only the literal "true" enables location lookups; otherwise the listeners are never
        // created and getLocationUpdate returns at once.
        mLocationBasedCountryCodeEnabled = SystemProperties.get("ro.factory.wifi.lbs").equals("true");
        if (mLocationBasedCountryCodeEnabled) {
            if (DBG) Log.d(TAG, "WiFiStateMachine Location based country code enabled");
            mCountryListener = new CountryListener() {
                public void onCountryDetected(Country country) {
                    String countryIso = country.getCountryIso();
                    Log.i(TAG, "WiFiStateMachine onCountryDetected: " + countryIso);
                    // Empty results are ignored so a detector without an answer never replaces a
                    // known code.
                    if (countryIso != null && !countryIso.isEmpty()) {
                        mCountryIso = countryIso;
                        setCountryCodeNV(countryIso);
                        mLastCountryCodeSetTime = android.os.SystemClock.elapsedRealtime();
                        getLocationUpdate(false, REASON_COUNTRY_DETECTED);
                        mWifiStateMachine.getHandler().removeCallbacks(runnableGetLocationUpdate);
                    }
                }
            };
            mLocationListeners = new LocationListener[] {
                new LocationListener("gps"),
                new LocationListener("network")
            };
        }

        // Fires when the one-minute alarm expires without a code: lookups are stopped and a fresh
        // attempt is scheduled an hour later.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (DBG) Log.d(TAG, "getLocationUpdate timeout");
                getLocationUpdate(false, REASON_TIMEOUT);
                // Removing before posting keeps at most one pending retry even if several timeouts
                // arrive.
                mWifiStateMachine.getHandler().removeCallbacks(runnableGetLocationUpdate);
                mWifiStateMachine.getHandler().postDelayed(runnableGetLocationUpdate, ONE_HOUR);
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(ACTION_LOCATION_TIMEOUT));

        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (DBG) Log.d(TAG, "LocationManager.PROVIDERS_CHANGED_ACTION");

                // Defaults to off, so if LOCATION_MODE cannot be read the lookups are stopped.
                int location_mode = Settings.Secure.LOCATION_MODE_OFF;
                try {
                    location_mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (location_mode ==  Settings.Secure.LOCATION_MODE_OFF) {
                    if (DBG) Log.d(TAG,"Location service disabled");
                    getLocationUpdate(false, REASON_PROVIDER_DISABLED);
                } else {
                    // Lookups restart only while Wi-Fi is up; with the supplicant down the
                    // provider change is ignored.
                    if (mSupplicantStarted) {
                        getLocationUpdate(true, REASON_PROVIDER_ENABLED);
                    }
                }
            }
        };
        mContext.registerReceiver(receiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(SIM_STATE_CHANGED);
        filter.addAction(ACTION_SUBINFO_CONTENT_CHANGE);
        filter.addAction(ACTION_SUBINFO_RECORD_UPDATED);
        mContext.registerReceiver(
         new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // SIM and subscription changes set the code directly, even when location lookups
                // are disabled, because getLocationUpdate is not involved.
                if (action.equals(SIM_STATE_CHANGED) ||
                    action.equals(ACTION_SUBINFO_CONTENT_CHANGE)||
                    action.equals(ACTION_SUBINFO_RECORD_UPDATED)) {
                    TelephonyManager phone = (TelephonyManager) mContext.getSystemService
                    (Context.TELEPHONY_SERVICE);
                    String countryCode = phone.getSimCountryIso();
                    if (!TextUtils.isEmpty(countryCode)) {
                        countryCode = countryCode.toUpperCase();
                        setCountryCodeNV(countryCode);
                        // Recording the time makes isCountryCodeExpired suppress location lookup
                        // starts for the next hour.
                        mLastCountryCodeSetTime = android.os.SystemClock.elapsedRealtime();
                        Log.i(TAG, "country code available " + countryCode+
                        " from action "+ action);
                    }
                } else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                    // A missing extra defaults to false and is handled as a supplicant stop.
                    if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                        if (DBG) Log.d(TAG, "SUPPLICANT_CONNECTION_CHANGE_ACTION: supplicant started");
                        mSupplicantStarted = true;
                        getLocationUpdate(true, REASON_WIFI_ON);
                    } else {
                        if (DBG) Log.d(TAG, "SUPPLICANT_CONNECTION_CHANGE_ACTION: supplicant stopped");
                        getLocationUpdate(false, REASON_WIFI_OFF);
                        mSupplicantStarted = false;
                        // Clearing this forces the next code to be written to the driver again
                        // after Wi-Fi restarts, since setCountryCodeNV skips codes equal to it.
                        mLastSetCountryCodeNV = null;
                    }
                }
            }
         },
         filter);
    }

    /**
     * Requires mCountryDetector to be set, which getLocationUpdate(true) does first. With no
     * detector answer it returns the persisted setting, which may be null. A locale-sourced answer
     * never updates mCountryIso: if a code is already held it returns null, and if none is held it
     * returns the still-null mCountryIso.
     */
    private synchronized String getCountryIso() {
        Country country = mCountryDetector.detectCountry();
        if (country == null) {
            mCountryIso = Settings.Global.getString(mContext.getContentResolver(),
                "wifi_country_code_nv");
            Log.i(TAG, "getCountryIso: not able to detect country, " +
                    "return persistent country code: " + mCountryIso);
        } else {
            if (mCountryIso != null && country.getSource() == Country.COUNTRY_SOURCE_LOCALE) {
                Log.i(TAG, "getCountryIso: ignore local country code");
                return null;
            }
            if (country.getSource() != Country.COUNTRY_SOURCE_LOCALE) {
                mCountryIso = country.getCountryIso();
            }
            Log.i(TAG, "getCountryIso: " + country.toString());
        }

        return mCountryIso;
    }

    Runnable runnableAddCountryListener = new Runnable() {
        @Override
        public void run() {
            addCountryListener();
        }
    };

    void addCountryListener() {
        String countryCode;
        // A null result means the detector is not ready yet; the check is retried every 2000 ms,
        // and removing before posting keeps a single pending retry.
        if (mCountryDetector.detectCountry() == null) {
            if (DBG) Log.d(TAG, "addCountryListener: CountryDetectorService is not ready, " +
                    "retry after 2 seconds");
            mWifiStateMachine.getHandler().removeCallbacks(runnableAddCountryListener);
            mWifiStateMachine.getHandler().postDelayed(runnableAddCountryListener, 2000);
        } else {
            // Detector callbacks are delivered on the main looper.
            mCountryDetector.addCountryListener(mCountryListener, Looper.getMainLooper());
            countryCode = getCountryIso();
            // A code found immediately is applied and all lookups are stopped, as in the listener
            // callbacks.
            if (countryCode != null) {
                setCountryCodeNV(countryCode);
                mLastCountryCodeSetTime = android.os.SystemClock.elapsedRealtime();
                getLocationUpdate(false, REASON_COUNTRY_DETECTED);
                mWifiStateMachine.getHandler().removeCallbacks(runnableGetLocationUpdate);
            }
        }
    }

    Runnable runnableGetLocationUpdate = new Runnable() {
        @Override
        public void run() {
            getLocationUpdate(true, REASON_SCHEDULED);
        }
    };

    /**
     * Example: a code set at 10,000 ms elapsed is still fresh at 3,000,000 ms because the
     * difference of 2,990,000 is under 3,600,000, and it expires at 3,610,000 ms.
     */
    private boolean isCountryCodeExpired() {
        long now = android.os.SystemClock.elapsedRealtime();

        if (mLastCountryCodeSetTime == 0 ||
            (now - mLastCountryCodeSetTime) >= ONE_HOUR) {
            return true;
        }
        if (DBG) Log.d(TAG, "Time since last set country code " +
            (now - mLastCountryCodeSetTime) + " msec");
        return false;
    }

    /**
     * Only a start is throttled: while a code set less than an hour ago is still fresh, start
     * requests are dropped, but a stop always tears down listeners, the pending detector poll and
     * the timeout alarm.
     */
    public void getLocationUpdate(boolean started, String reason) {
        // With lookups disabled both start and stop return here, which matters because
        // mLocationListeners is then null.
        if (mLocationBasedCountryCodeEnabled == false) {
            return;
        }
        if (started && !isCountryCodeExpired()) return;

        Log.i(TAG, "getLocationUpdate: " + started + ", reason: " + reason);
        // A SIM code wins over location: it is set and the method returns without starting
        // listeners or recording mLastCountryCodeSetTime, so the next start checks the SIM again.
        if (started) {
            TelephonyManager phone = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (phone != null) {
                String countryCode = phone.getSimCountryIso();
                if (countryCode != null && !countryCode.isEmpty()) {
                    countryCode = countryCode.toUpperCase();
                    Log.i(TAG, "country from SIM " + countryCode);
                    setCountryCodeNV(countryCode);
                    return;
                }
            }

            if (DBG) Log.d(TAG, "getLocationUpdate started");
            mGetLocationUpdateStartedTime = android.os.SystemClock.elapsedRealtime();

            // System services are fetched on the first start; the stop branch checks them for null
            // because a stop can arrive before any start.
            if (mCountryDetector == null) {
                mCountryDetector =
                        (CountryDetector) mContext.getSystemService(Context.COUNTRY_DETECTOR);
            }
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            }

            boolean gps_enable = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean net_enable = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (DBG) Log.d(TAG, "getLocationUpdate: gps:" + gps_enable + " network: " + net_enable);
            // Index 0 is the GPS listener and index 1 the network listener, matching the order of
            // construction. GPS is requested at most hourly, while the network provider uses a
            // zero interval and distance to get a fix as soon as possible.
            if (gps_enable) {
                mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, ONE_HOUR, 0, mLocationListeners[0]);
            }

            if (net_enable) {
                mLocationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListeners[1]);
            }

            // Also polls the detector until it is ready.
            addCountryListener();
            // Any earlier alarm is cancelled, then a wake-up alarm is set 60,000 ms ahead in
            // wall-clock time; its receiver stops lookups if no code arrived by then.
            mAlarmManager.cancel(mLocationTimeoutIntent);
            mAlarmManager.set(AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + 1*60*1000, mLocationTimeoutIntent);
        } else {
            // Stopping removes the pending detector poll, the detector listener, both location
            // listeners and the timeout alarm, but it leaves an hourly retry already posted by the
            // timeout receiver in place.
            mGetLocationUpdateStartedTime = 0;
            mWifiStateMachine.getHandler().removeCallbacks(runnableAddCountryListener);
            if (mCountryDetector != null) {
                mCountryDetector.removeCountryListener(mCountryListener);
            }
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(mLocationListeners[0]);
                mLocationManager.removeUpdates(mLocationListeners[1]);
            }
            mAlarmManager.cancel(mLocationTimeoutIntent);
        }
    }

    /**
     * Example: with mock location off, an unmapped "XX" and a factory code "US", the code becomes
     * "US" and is written only if "US" differs from the last accepted code.
     */
    private void setCountryCodeNV(String countryCode) {
        boolean preferredCountryEnabled = false;
        String countryCodeNVFactory = null;

        // The setting defaults to 0, so an unreadable or absent value counts as mock location
        // disabled.
        preferredCountryEnabled = (Settings.Secure.getInt(mContext.getContentResolver(),
            Settings.Secure.ALLOW_MOCK_LOCATION, 0) == 1);
        boolean isUserBuild = SystemProperties.get("ro.build.type").equals("user");

        /* If Mock Location is enabled on an user build avoid setting
         * country code from the mock location
         */
        if (preferredCountryEnabled && isUserBuild &&
            mLocationBasedCountryCodeEnabled) {
            Log.e(TAG, "Mock Locatin is enabled. Avoid setting country code");
            return;
        }

        if (countryCode == null || countryCode.isEmpty()) {
            Log.e(TAG, "Null country code, skip country code set");
            return;
        }

        // When there is no factory source, an unmapped code is passed through unchanged.
        if (mNvFctCountryCode != null &&
            false == mWifiStateMachine.getNvWifi().isCountryCodeMapped(countryCode)) {
            countryCodeNVFactory = mNvFctCountryCode.getCountryCode();
            if (countryCodeNVFactory == null || countryCodeNVFactory.isEmpty()) {
                Log.e(TAG, "FCT country code is null");
                return;
            }

            Log.e(TAG, "Country code " + countryCode + " is not supported, " +
                    "using available FCT code " + countryCodeNVFactory);
            countryCode = countryCodeNVFactory;
        }

        // mLastSetCountryCodeNV only changes on native success, so a code whose write failed is
        // tried again on the next call.
        if (mLastSetCountryCodeNV != null && countryCode.equals(mLastSetCountryCodeNV)) {
            if (DBG) Log.d(TAG, "Country code " + countryCode +
                " already set, skip country code set");
            return;
        }
        setCountryCodeNative(countryCode);
    }

    /**
     * On success the code is persisted in the global setting that getCountryIso,
     * setCountryCodeNV() and getCountryCodeNV read back.
     */
    private boolean setCountryCodeNative(String cc) {
        if (mNvWifiNative.setCountryCodeNV(cc)) {
            if (DBG) Log.d(TAG, "Succeeded to set country code to: " + cc);
            mLastSetCountryCodeNV = cc;
            Settings.Global.putString(mContext.getContentResolver(),
                "wifi_country_code_nv", cc);
            return true;
        } else {
            Log.e(TAG, "Failed to set country code to: " + cc);
            return false;
        }
    }

    /**
     * Picks the persisted code when location lookups are enabled and one exists, otherwise the
     * factory code when enabled and non-empty, otherwise does nothing. Example: lookups enabled
     * with a stored "DE" gives "DE" even if the factory code is "US".
     */
    public void setCountryCodeNV() {
        String countryCodeNVCurrent = null;
        String countryCodeNV = null;
        String countryCodeNVFactory;

        countryCodeNVCurrent = Settings.Global.getString(mContext.getContentResolver(),
                "wifi_country_code_nv");
        countryCodeNVFactory = (mNvFctCountryCode != null ?
                mNvFctCountryCode.getCountryCode() : null);

        if (mLocationBasedCountryCodeEnabled && countryCodeNVCurrent != null &&
            !countryCodeNVCurrent.isEmpty()) {
            countryCodeNV = countryCodeNVCurrent;
        } else {
            // set the fct country code only if there is no country code
            // set by location based service
            if (mFacotryCountryCodeEnabled && countryCodeNVFactory != null && !countryCodeNVFactory.isEmpty()) {
                countryCodeNV = countryCodeNVFactory;
            } else {
                return;
            }
        }
        setCountryCodeNV(countryCodeNV);
    }

    /**
     * An empty stored value is returned as null, so callers only need a null check.
     */
    public String getCountryCodeNV() {
        String countryCodeNVCurrent = Settings.Global.getString(mContext.getContentResolver(),
            "wifi_country_code_nv");

        if (countryCodeNVCurrent != null && !countryCodeNVCurrent.isEmpty()) {
            return countryCodeNVCurrent;
        } else {
            return null;
        }
    }

    /**
     * Any positive value enables debug logging, and zero or a negative value disables it.
     */
    public void enableVerboseLogging(int verbose) {
        if (verbose > 0) {
            DBG = true;
        } else {
            DBG = false;
        }
    }
}
