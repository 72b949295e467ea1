/*
 * Stand-in for the Wi-Fi service's native bridge to wpa_supplicant and the Wi-Fi driver, a device
 * that is not rebuilt here: a small in-memory supplicant/driver. The bridge (connect, close, wait
 * for the next event, send a command) talks to the WifiNative created last. It answers each command
 * from the state it holds and hands queued events to the waiting reader; whoever drives it (the
 * start, a test) sets that state and queues events through its members.
 */
package com.android.server.wifi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WifiNative {

    /** What a reader gets once its connection is closed: the bridge never hands out null. */
    private static final String TERMINATING_EVENT = "CTRL-EVENT-TERMINATING connection closed";
    private static final String IFNAME_PREFIX = "IFNAME=";
    private static final String LAST_ID = "LAST_ID=";
    private static final String OK = "OK";
    private static final String FAIL = "FAIL";

    private static volatile WifiNative sDevice = new WifiNative();

    private final LinkedList<String> mEvents = new LinkedList<>();
    private final List<String> mCommands = new ArrayList<>();
    private final List<String> mNetworks = new ArrayList<>();
    private final Map<String, String> mAppProperties = new HashMap<>();
    private boolean mSupplicantRunning = false;
    private boolean mConnected = false;
    private String mWpaState = "DISCONNECTED";
    private String mMacAddress = "02:00:00:00:00:00";
    private String mCountryCode = null;
    private Integer mMaxLinkSpeed = null;
    private final String mFreqCapability = "2.4GHz 5GHz";

    public WifiNative() {
        sDevice = this;
    }

    /* The bridge */

    public static boolean connectToSupplicant() {
        return sDevice.connect();
    }

    public static void closeSupplicantConnection() {
        sDevice.close();
    }

    public static String waitForEvent() {
        return sDevice.nextEvent();
    }

    public static String doStringCommand(String command) {
        return sDevice.reply(command);
    }

    private synchronized boolean connect() {
        mConnected = mSupplicantRunning;
        return mConnected;
    }

    private synchronized void close() {
        mConnected = false;
        notifyAll();
    }

    private synchronized String nextEvent() {
        try {
            while (mConnected && mEvents.isEmpty()) {
                wait();
            }
        } catch (InterruptedException e) {
            return TERMINATING_EVENT;
        }
        return mConnected ? mEvents.poll() : TERMINATING_EVENT;
    }

    private synchronized String reply(String command) {
        mCommands.add(command);
        if (command.startsWith(IFNAME_PREFIX)) {
            command = command.substring(command.indexOf(' ') + 1);
        }
        String[] args = command.split(" ", 3);
        switch (args[0]) {
            case "STATUS":
            case "STATUS-NO_EVENTS":
                // Only wpa_state and address here, where wpa_supplicant's STATUS reply also
                // carries fields such as the SSID and BSSID once associated.
                return "wpa_state=" + mWpaState + "\naddress=" + mMacAddress;
            case "LIST_NETWORKS":
                int last = args.length > 1 ? Integer.parseInt(args[1].substring(LAST_ID.length())) : -1;
                StringBuilder list = new StringBuilder("network id / ssid / bssid / flags");
                for (int id = last + 1; id < mNetworks.size(); id++) {
                    list.append('\n').append(id).append('\t').append(mNetworks.get(id));
                }
                return list.toString();
            case "P2P_GROUP_REMOVE":
                // OK for any group here, where wpa_supplicant answers FAIL when the named group
                // interface does not exist.
                return OK;
            case "DRIVER":
                return driverReply(args[1], args.length > 2 ? args[2] : "");
            default:
                // FAIL for any other command here, where wpa_supplicant answers UNKNOWN COMMAND to
                // a command it does not know.
                return FAIL;
        }
    }

    private String driverReply(String command, String argument) {
        switch (command) {
            case "COUNTRY":
                mCountryCode = argument;
                return OK;
            case "MACADDR":
                return "Macaddr = " + mMacAddress;
            case "MAXLINKSPEED":
                return mMaxLinkSpeed == null ? FAIL : "MaxLinkSpeed " + mMaxLinkSpeed;
            case "GET_APP_PROPERTY":
                String value = mAppProperties.get(argument);
                return value == null ? FAIL : value;
            case "SET_APP_PROPERTY":
                String[] keyValue = argument.split(" ", 2);
                mAppProperties.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                return OK;
            case "UPDATE_CHANNEL_LIST":
                return OK;
            case "GET_FREQ_CAPABILITY":
                return mFreqCapability;
            default:
                return FAIL;
        }
    }

    /* The supplicant and driver, as whoever drives them sees them */

    /** A supplicant that stops closes its control connection, as a terminating one does. */
    public synchronized void setSupplicantRunning(boolean running) {
        mSupplicantRunning = running;
        if (!running) {
            close();
        }
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void queueEvent(String event) {
        mEvents.add(event);
        notifyAll();
    }

    public synchronized void setWpaState(String wpaState) {
        mWpaState = wpaState;
    }

    public synchronized void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public synchronized void setMaxLinkSpeed(Integer maxLinkSpeed) {
        mMaxLinkSpeed = maxLinkSpeed;
    }

    /** Saves a network under the next id: ssid, bssid and flags, tab-separated. */
    public synchronized void addNetwork(String ssid, String bssid, String flags) {
        mNetworks.add(ssid + "\t" + bssid + "\t" + flags);
    }

    public synchronized String getCountryCode() {
        return mCountryCode;
    }

    public synchronized String getAppProperty(String key) {
        return mAppProperties.get(key);
    }

    public synchronized void setAppProperty(String key, String value) {
        mAppProperties.put(key, value);
    }

    /** Every command received, in order, as sent. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(mCommands);
    }
}
