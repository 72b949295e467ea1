/*
 * Wraps WifiNative's supplicant control calls per interface. Two singletons, one for wlan0 and one
 * for p2p0, are created at class load, and the private constructor keeps them the only instances.
 * Every command goes through doStringCommand, which adds the interface prefix. The boolean helpers
 * compare the reply with OK, so a null reply or any other reply counts as failure. Connecting,
 * closing and waiting for events are shared static calls that ignore the interface.
 */
package vendor.nvidia.hardware.server.wifi;

import com.android.server.wifi.WifiNative;

/**
 * Vendor layer over the supplicant's control interface. There is one instance for wlan0 and one
 * for p2p0; each sends its commands with the "IFNAME=<iface> " prefix through the Wi-Fi service's
 * native bridge and reads the reply, where "OK" means success.
 */
public class NvWifiNative {

    private static final String WLAN_INTERFACE = "wlan0";
    private static final String P2P_INTERFACE = "p2p0";
    private static final String OK_REPLY = "OK";
    private static final String FAIL_REPLY = "FAIL";
    private static final String MAC_ADDRESS_SEPARATOR = " = ";

    /* Vendor driver commands */
    private static final String GET_APP_PROPERTY = "DRIVER GET_APP_PROPERTY ";
    private static final String SET_APP_PROPERTY = "DRIVER SET_APP_PROPERTY ";
    private static final String UPDATE_CHANNEL_LIST = "DRIVER UPDATE_CHANNEL_LIST";
    private static final String GET_FREQ_CAPABILITY = "DRIVER GET_FREQ_CAPABILITY";

    private static final NvWifiNative sWlanNativeInterface = new NvWifiNative(WLAN_INTERFACE);
    private static final NvWifiNative sP2pNativeInterface = new NvWifiNative(P2P_INTERFACE);

    private final String mInterfaceName;

    private NvWifiNative(String interfaceName) {
        mInterfaceName = interfaceName;
    }

    public static NvWifiNative getWlanNativeInterface() {
        return sWlanNativeInterface;
    }

    public static NvWifiNative getP2pNativeInterface() {
        return sP2pNativeInterface;
    }

    public String getInterfaceName() {
        return mInterfaceName;
    }

    /**
     * These static calls act on the one supplicant connection, whichever instance they are called
     * on.
     */
    public boolean connectToSupplicant() {
        return WifiNative.connectToSupplicant();
    }

    public void closeSupplicantConnection() {
        WifiNative.closeSupplicantConnection();
    }

    /**
     * Blocks until the supplicant sends an event.
     */
    public String waitForEvent() {
        return WifiNative.waitForEvent();
    }

    /**
     * Example: on the p2p0 instance, listNetworks(-1) sends "IFNAME=p2p0 LIST_NETWORKS".
     */
    private String doStringCommand(String command) {
        return WifiNative.doStringCommand("IFNAME=" + mInterfaceName + " " + command);
    }

    private boolean doBooleanCommand(String command) {
        // Comparing from the constant's side means a null reply gives false instead of throwing.
        return OK_REPLY.equals(doStringCommand(command));
    }

    public String status(boolean noEvents) {
        return doStringCommand(noEvents ? "STATUS-NO_EVENTS" : "STATUS");
    }

    /**
     * A header line, then one tab-separated line a network: id, ssid, bssid and flags. A negative
     * last id lists every network, otherwise those after it.
     */
    public String listNetworks(int last) {
        // listNetworks(3) sends "LIST_NETWORKS LAST_ID=3"; any negative value, not just -1, drops
        // the argument.
        return doStringCommand(last < 0 ? "LIST_NETWORKS" : "LIST_NETWORKS LAST_ID=" + last);
    }

    public boolean p2pGroupRemove(String iface) {
        return doBooleanCommand("P2P_GROUP_REMOVE " + iface);
    }

    public boolean setCountryCodeNV(String countryCode) {
        return doBooleanCommand("DRIVER COUNTRY " + countryCode);
    }

    /**
     * The driver answers "Macaddr = <address>".
     */
    public String getMacAddress() {
        String reply = doStringCommand("DRIVER MACADDR");
        // A null reply, or one without the separator, yields null rather than throwing.
        if (reply == null || !reply.contains(MAC_ADDRESS_SEPARATOR)) {
            return null;
        }
        // Everything after the first separator is returned untrimmed, so "Macaddr =
        // 02:11:22:33:44:55" gives "02:11:22:33:44:55".
        return reply.substring(reply.indexOf(MAC_ADDRESS_SEPARATOR) + MAC_ADDRESS_SEPARATOR.length());
    }

    /**
     * Hands on the driver's "MaxLinkSpeed N" reply for NvWifi to parse.
     */
    public String getMaxLinkSpeed() {
        return doStringCommand("DRIVER MAXLINKSPEED");
    }

    /**
     * Returns null when the driver holds no value for the key.
     */
    public String getAppProperty(String key) {
        String reply = doStringCommand(GET_APP_PROPERTY + key);
        // Any reply that starts with FAIL, including longer failure texts, counts as no value;
        // every other reply is passed through unparsed.
        if (reply == null || reply.startsWith(FAIL_REPLY)) {
            return null;
        }
        return reply;
    }

    /**
     * Returns 0 on success and -1 on failure.
     */
    public int setAppProperty(String key, String value) {
        // Key and value are sent unquoted, separated by one space; on wlan0, ("game.mode", "2")
        // sends "IFNAME=wlan0 DRIVER SET_APP_PROPERTY game.mode 2".
        return doBooleanCommand(SET_APP_PROPERTY + key + " " + value) ? 0 : -1;
    }

    public boolean updateChannelList() {
        return doBooleanCommand(UPDATE_CHANNEL_LIST);
    }

    public String getFreqCapability() {
        return doStringCommand(GET_FREQ_CAPABILITY);
    }
}
