/*
 * Holds a process-wide connection to the supplicant and a background thread that reads its events.
 * getInstance hands out one shared monitor, and startMonitoring connects with retries and starts
 * MonitorThread. That thread blocks on waitForEvent and passes each line to dispatchEvent.
 * dispatchEvent strips an optional IFNAME= prefix, sends broadcasts for EAP start and P2P
 * frequency conflicts, and asks NvWifi to reset the supplicant on a hung driver. A TERMINATING
 * event, or stopMonitoring, clears mConnected, which the thread checks before each wait.
 */
package vendor.nvidia.hardware.server.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.util.ArraySet;
import android.util.Log;
import android.util.SparseArray;

import com.android.server.wifi.p2p.WifiP2pServiceImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NvWifiMonitor {

    private static boolean DBG = false;
    private static final boolean VDBG = false;
    private static final String TAG = "NvWifiMonitor";
    /**
     * Set after a successful connect and cleared by stopMonitoring or a TERMINATING event;
     * MonitorThread reads it only between events, so a clear takes effect once the current
     * waitForEvent returns.
     */
    private boolean mConnected = false;
    private Context mContext = null;
    /**
     * Static and set once: the first non-null nvWifi passed to getInstance is kept and later ones
     * are ignored.
     */
    private static NvWifi mNvWifi = null;

    // Singleton instance
    private static NvWifiMonitor sNvWifiMonitor = null;
    private final NvWifiNative mNvWifiNative;
    private static final String EVENT_PREFIX_STR = "CTRL-EVENT-";

    /**
     * Used to cut the prefix from event names: "CTRL-EVENT-DRIVER-STATE HANGED" yields
     * "DRIVER-STATE".
     */
    private static final int EVENT_PREFIX_LEN_STR = EVENT_PREFIX_STR.length();
    private static final String P2P_EVENT_PREFIX_STR = "P2P";
    private static final String EAP_STARTED_STR = "EAP-STARTED";
    private static final String P2P_GROUP_REMOVED_STR = "P2P-GROUP-REMOVED";
    private static final String DRIVER_STATE_STR = "DRIVER-STATE";
    private static final String TERMINATING_STR = "TERMINATING";

    /**
     * This method returns the singleton instance
     */
    public static NvWifiMonitor getInstance(Context context, NvWifi nvWifi) {
        // The context is used only when the first instance is created; later calls return that
        // same monitor whatever context they pass.
        if (sNvWifiMonitor == null) {
            sNvWifiMonitor = new NvWifiMonitor(context);
        }

        if(mNvWifi == null) {
            mNvWifi = nvWifi;
        }
        return sNvWifiMonitor;
    }

    /**
     * Hide the constructor to enforce singleton
     */
    private NvWifiMonitor(Context context) {
        if (DBG) Log.d(TAG, "NvWifiMonitor initialized");
        mContext = context;
        mNvWifiNative = NvWifiNative.getWlanNativeInterface();
    }

    /**
     * Interface name to message code to handler set; ArraySet keeps one copy of a handler
     * registered twice for the same pair.
     */
    private final Map<String, SparseArray<Set<Handler>>> mHandlerMap =
            new HashMap<String, SparseArray<Set<Handler>>>();
    /**
     * Creates the per-interface and per-code containers on first use.
     */
    public synchronized void registerHandler(String iface, int what, Handler handler) {
        SparseArray<Set<Handler>> ifaceHandlers = mHandlerMap.get(iface);
        if (ifaceHandlers == null) {
            ifaceHandlers = new SparseArray<Set<Handler>>();
            mHandlerMap.put(iface, ifaceHandlers);
        }

        Set<Handler> ifaceWhatHandlers = ifaceHandlers.get(what);
        if (ifaceWhatHandlers == null) {
            ifaceWhatHandlers = new ArraySet<>();
            ifaceHandlers.put(what, ifaceWhatHandlers);
        }

        ifaceWhatHandlers.add(handler);
    }

    /**
     * Returns at once if already connected, so at most one MonitorThread runs per connection.
     */
    public boolean ensureConnectedLocked() {
        if (mConnected) {
            return true;
        }
        if (DBG) Log.d(TAG, "connecting to supplicant");
        int connectTries = 0;
        while (true) {
            if (mNvWifiNative.connectToSupplicant()) {
                mConnected = true;
                new MonitorThread().start();
                return true;
            }
            Log.e(TAG, "trying to connect to supplicant again in " +
                        200*5 + " ms");
            // Tries 0 to 14 sleep 1000 ms before retrying, and try 15 breaks, so failure comes
            // after 16 attempts and about 15 seconds.
            if (connectTries++ < 15) {
                try {
                    Thread.sleep(200*5);
                } catch (InterruptedException ignore) {
                }
            } else {
                break;
            }
        }
        return false;
    }

    public synchronized void startMonitoring(String iface) {
        Log.d(TAG, "startMonitoring(" +iface+ ") with mConnected = " + mConnected);
        if (ensureConnectedLocked()) {
            setMonitoring(iface, true);
        } else {
            // On failure the flag is written and then restored, leaving the recorded monitoring
            // state as it was.
            boolean originalMonitoring = isMonitoring(iface);
            setMonitoring(iface, true);
            setMonitoring(iface, originalMonitoring);
            Log.e(TAG, "startMonitoring(" + iface + ") failed!");
        }
    }

    /**
     * The supplicant connection is shared, so stopping any one interface clears mConnected for all
     * of them and closes the connection.
     */
    public synchronized void stopMonitoring(String iface) {
        Log.d(TAG, "stopMonitoring(" + iface + ")");
        setMonitoring(iface, true);
        setMonitoring(iface, false);

        //If monitoring was stopped, then close the connection too
        mConnected = false;
        mNvWifiNative.closeSupplicantConnection();
    }

    /**
     * Missing entries read as not monitored.
     */
    private final Map<String, Boolean> mMonitoringMap = new HashMap<String, Boolean>();
    private boolean isMonitoring(String iface) {
        Boolean val = mMonitoringMap.get(iface);
        if (val == null) {
            return false;
        } else {
            return val.booleanValue();
        }
    }

    private void setMonitoring(String iface, boolean enabled) {
        mMonitoringMap.put(iface, enabled);
    }

    private class MonitorThread extends Thread {
        public MonitorThread() {
            super("NvWifiMonitor");
        }

        @Override
        public void run() {
            if (DBG) Log.d(TAG, "MonitorThread start with mConnected=" + mConnected);

            while (true) {

                if (!mConnected) {
                    if (DBG) Log.d(TAG, "MonitorThread exit because mConnected is false");
                    break;
                }

                // Blocking call
                String eventStr = mNvWifiNative.waitForEvent();

                // Process event
                if (dispatchEvent(eventStr) && DBG) {
                    Log.d(TAG, "no more events matched");
                }
            }
        }
    }

    /**
     * Events without an IFNAME= prefix are attributed to p2p0. For "IFNAME=p2p-wlan0-1
     * P2P-GROUP-REMOVED ...", substring(7, space) gives "p2p-wlan0-1", which maps to p2p0 if it
     * has no handlers, and the event continues as "P2P-GROUP-REMOVED ...".
     */
    private synchronized boolean dispatchEvent(String eventStr) {
        String iface = "p2p0";
        if (eventStr.startsWith("IFNAME=")) {
            int space = eventStr.indexOf(' ');

            // Malformed eventStr
            if (space == -1) {
                Log.e(TAG, "Dropping malformed event (unparsable iface): " + eventStr);
                return false;
            }

            iface = eventStr.substring(7, space);
            if (!mHandlerMap.containsKey(iface) && iface.startsWith("p2p-")) {
                // no handlers are registered for other p2p group ifaces,
                // so their events are processed as p2p0 events
                iface = "p2p0";
            }
            eventStr = eventStr.substring(space + 1);
        }

        if (dispatchEvent(eventStr, iface)) {
            mConnected = false;
            return true;
        }
        return false;
    }

    private boolean dispatchEvent(String eventStr, String iface) {
        String eventName = null;
        String eventData = null;

        // Lines without the CTRL-EVENT- prefix are only checked for a group removal caused by a
        // frequency conflict.
        if (!eventStr.startsWith(EVENT_PREFIX_STR)) {
            if (eventStr.startsWith(P2P_EVENT_PREFIX_STR) &&
                eventStr.startsWith(P2P_GROUP_REMOVED_STR) &&
                p2pError(eventStr) == WifiP2pServiceImpl.P2pStatus.NO_COMMON_CHANNEL) {
                    //P2P_GROUP_REMOVED due to NO_COMMON_CHANNEL:
                    //broadcast the frequency conflict
                    sendWifiP2pFreqConflictBroadcast();
            }
            return false;
        }

        // The event name runs from after the prefix to the first space, or to the end when there
        // is no space.
        int nameEnd = eventStr.indexOf(' ');
        if (nameEnd != -1)
            eventName = eventStr.substring(EVENT_PREFIX_LEN_STR, nameEnd);
        else
            eventName = eventStr.substring(EVENT_PREFIX_LEN_STR);

        if (eventName.length() == 0) {
            if (DBG) Log.i(TAG, "Received wpa_supplicant event with empty event name");
            return false;
        }
        if (eventName.equals(TERMINATING_STR)) {
            return true;
        }
        eventData = eventStr;
        // The second space-separated token is parsed as a device; getWifiP2pDevice yields null
        // when the constructor rejects it.
        if (eventName.equals(EAP_STARTED_STR)) {
            eventData = eventData.split(" ")[1];
            sendP2pEapStartedBroadcast(getWifiP2pDevice(eventData));
        }

        eventData = eventStr;
        // Only "HANGED" triggers a supplicant reset, and only when an NvWifi was supplied through
        // getInstance.
        if (eventName.equals(DRIVER_STATE_STR)) {
            eventData = eventData.split(" ")[1];
            if (eventData.equals("HANGED") && mNvWifi != null) {
                Log.d(TAG, "Got HANGED Event");
                mNvWifi.resetSupplicant();
            }
        }
        return false;
    }

    /**
     * Handles two layouts. In "P2P-GROUP-REMOVED p2p-wlan0-0 GO reason=FREQ_CONFLICT", token 1 has
     * no "=", so token 3 is checked and gives NO_COMMON_CHANNEL. In "... status=5", token 1 splits
     * into a name and a value, and the value goes to P2pStatus.valueOf. A non-numeric value other
     * than FREQ_CONFLICT stays UNKNOWN.
     */
    private WifiP2pServiceImpl.P2pStatus p2pError(String dataString) {
        WifiP2pServiceImpl.P2pStatus err = WifiP2pServiceImpl.P2pStatus.UNKNOWN;
        String[] tokens = dataString.split(" ");

        if (tokens.length < 2) {
            return err;
        }

        /* Handle the different formats for frequency conflict */
        String[] nameValue = tokens[1].split("=");
        if (nameValue.length != 2) {
            if (tokens.length < 4) {
                return err;
            }
            nameValue = tokens[3].split("=");
            if ("FREQ_CONFLICT".equals(nameValue[1])) {
                return WifiP2pServiceImpl.P2pStatus.NO_COMMON_CHANNEL;
            }
        } else {
            if (nameValue[1].equals("FREQ_CONFLICT")) {
                return WifiP2pServiceImpl.P2pStatus.NO_COMMON_CHANNEL;
            }

            try {
                err = WifiP2pServiceImpl.P2pStatus.valueOf(Integer.parseInt(nameValue[1]));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return err;
    }

    private WifiP2pDevice getWifiP2pDevice(String dataString) {
        WifiP2pDevice device;
        try {
            device = new WifiP2pDevice(dataString);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return device;
    }

    /**
     * FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT limits delivery to registered receivers while boot
     * is incomplete; the extra holds a copy made with the WifiP2pDevice copy constructor.
     */
    private void sendP2pEapStartedBroadcast(WifiP2pDevice device) {
        Log.e(TAG, "BlakeWifi eap started event");
        Intent intent = new Intent("android.net.wifi.p2p.WIFI_EAP_STARTED");
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
        intent.putExtra("wifiP2pDevice", new WifiP2pDevice(device));
        mContext.sendBroadcast(intent);
    }

    /**
     * Carries no extras; receivers learn only that a frequency conflict occurred.
     */
    private void sendWifiP2pFreqConflictBroadcast() {
        Intent intent = new Intent("android.net.wifi.p2p.FREQUENCY_CONFLICT_OCCURED");
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
        mContext.sendBroadcast(intent);
    }
}
