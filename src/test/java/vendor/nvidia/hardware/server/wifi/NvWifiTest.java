/*
 * Covers NvWifi's app-property path, tethering, connectivity state, persistent groups, default-MAC
 * alerts and driver queries on the wired host. Property calls go through the host's AsyncChannel
 * to the state machine, then on to the driver unless NvWifi handles the key itself. Results are
 * read back from the host's WifiNative, tethering and network-management objects, and from
 * broadcasts, notifications and logs.
 */
package vendor.nvidia.hardware.server.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NvWifiTest extends WifiTestBase {

    private static final String NV_STATE_CHANGE = "android.net.wifi.NV_STATE_CHANGE";

    @Test
    public void appPropertiesGoThroughTheStateMachineToTheDriver() {
        wire();

        // setAppProperty returns 0 once the driver holds the value, and getAppProperty reads it
        // back over the same channel; a key the driver lacks comes back null.
        assertEquals(0, host.nvWifi.setAppProperty("game.mode", "2", host.channel));
        assertEquals("2", host.wifiNative.getAppProperty("game.mode"));
        assertEquals("2", host.nvWifi.getAppProperty("game.mode", host.channel));
        assertNull(host.nvWifi.getAppProperty("no.such.key", host.channel));
    }

    @Test
    public void specialKeysActWithoutTheDriver() {
        wire();
        host.nvWifi.startTether("p2p-wlan0-0");

        // Each of these four keys must return 0 without any driver command containing it; net.diag
        // also yields an NV_STATE_CHANGE broadcast carrying it once the state machine runs.
        for (String key : new String[] {"start.tether", "net.diag", "pm_disable", "pm_enable"}) {
            assertEquals(0, host.nvWifi.setAppProperty(key, "1", host.channel));
            assertFalse(driverGot(key));
        }
        idleStateMachine();
        assertTrue(broadcasts(NV_STATE_CHANGE).get(0).hasExtra("net.diag"));

        // stop.tether, by contrast, both untethers the interface and is passed to the driver.
        host.nvWifi.setAppProperty("stop.tether", "p2p-wlan0-0", host.channel);
        assertTrue(host.tethering.getTethered().isEmpty());
        assertTrue(driverGot("stop.tether"));
    }

    @Test
    public void scanPageAndBlakeStatusKeys() throws Exception {
        // On battery with the screen on, rate=60 refuses the second scan; settings.uipage=wifiscan
        // is expected to let it through.
        writeFile(SCAN_CONFIG, "scan={\n app=DEFAULT\n display=1\n rate=60\n}\n");
        wire();
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle();
        host.nvWifi.handleScreenStateChanged(true);
        assertTrue(scan(UNKNOWN_PID));
        host.nvWifi.resetScanBlocked();
        assertFalse(scan(UNKNOWN_PID));
        host.nvWifi.setAppProperty("settings.uipage", "wifiscan", host.channel);
        assertTrue(scan(UNKNOWN_PID));

        // Blake gone while the screen is off: PNO goes back to the connectivity manager
        host.nvWifi.handleScreenStateChanged(false);
        // A blake.conn.count of 0 while the screen is off is expected to hand PNO back, which
        // shows as screen-off on the connectivity manager.
        host.nvWifi.setAppProperty("blake.conn.count", "0", host.channel);
        assertEquals(Boolean.FALSE, host.wifiStateMachine.getWifiConnectivityManager().getScreenOn());
    }

    @Test
    public void pskGoesToTheFrostManagerOnly() throws Exception {
        writeFile(SUPPLICANT_CONFIG, "network={\n\tssid=\"Guest\"\n\tpsk=\"guest-psk\"\n}\n"
                + "network={\n\tssid=\"Home\"\n\tpsk=\"home-psk\"\n}\n");
        wire();
        // Only the calling pid decides: a pid matching this running process gets the PSK, any
        // other pid gets null, and the PSK must never appear in the logs.
        RunningAppProcessInfo frost = new RunningAppProcessInfo("com.nvidia.frostmanager", 2002, null);
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(frost));

        ShadowBinder.setCallingPid(2002);
        // The key is get.psk- followed by the SSID; of the two networks in the file, only Home's
        // PSK is returned.
        assertEquals("home-psk", host.nvWifi.getAppProperty("get.psk-Home", host.channel));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("home-psk")));
        ShadowBinder.setCallingPid(3003);
        assertNull(host.nvWifi.getAppProperty("get.psk-Home", host.channel));
    }

    @Test
    public void ethernetSwitchesConnectivityStateAndPno() {
        wire();

        // ethernet(false) records wlan in mNvAppPropety and leaves the connectivity manager's
        // screen flag false; with the screen on, ethernet(true) records ethernet and sets the flag
        // true.
        ethernet(false);
        assertEquals("wlan", host.nvWifi.mNvAppPropety.get("connectivity.state"));
        assertEquals(Boolean.FALSE, host.wifiStateMachine.getWifiConnectivityManager().getScreenOn());

        host.nvWifi.handleScreenStateChanged(true);
        ethernet(true);
        assertEquals("ethernet", host.nvWifi.mNvAppPropety.get("connectivity.state"));
        assertEquals(Boolean.TRUE, host.wifiStateMachine.getWifiConnectivityManager().getScreenOn());
    }

    @Test
    public void blakeNeedsItsCountAndAGroupWithClients() {
        wire();
        // A count set straight on the driver is not enough; isBlakeConnected also needs an owned
        // group with clients, and setting the count to 0 through NvWifi ends it.
        host.wifiNative.setAppProperty("blake.conn.count", "1");
        ownP2pGroup(false);
        assertFalse(host.nvWifi.isBlakeConnected());

        ownP2pGroup(true);
        assertTrue(host.nvWifi.isBlakeConnected());
        host.nvWifi.setAppProperty("blake.conn.count", "0", host.channel);
        assertFalse(host.nvWifi.isBlakeConnected());
    }

    @Test
    public void persistentGroupIdComesFromTheP2pNetworkList() {
        wire();
        host.wifiNative.addNetwork("Living room", "02:00:00:00:00:01", "[P2P-PERSISTENT]");
        host.wifiNative.addNetwork("Office", "02:00:00:00:00:02", "[P2P-PERSISTENT]");

        // The second network added is expected to have id 1; an unknown name or null gives -1, and
        // the list is read on p2p0.
        assertEquals(1, host.nvWifi.getP2pPersistentNetId("Office"));
        assertEquals(-1, host.nvWifi.getP2pPersistentNetId("Kitchen"));
        assertEquals(-1, host.nvWifi.getP2pPersistentNetId(null));
        assertTrue(driverGot("IFNAME=p2p0 LIST_NETWORKS"));
    }

    @Test
    public void tetherAndUntetherWhileHotspotAutomationStaysOff() {
        wire();
        host.nvWifi.startTether("p2p-wlan0-0");
        assertEquals(Collections.singleton("p2p-wlan0-0"), host.tethering.getTethered());
        host.nvWifi.stopTether("p2p-wlan0-0");
        // stopTether runs twice on the same interface, and afterwards the tethered set must simply
        // be empty.
        host.nvWifi.stopTether("p2p-wlan0-0");
        assertTrue(host.tethering.getTethered().isEmpty());

        // With isBlakeConnected true, switching ethernet off and on must not tether anything by
        // itself.
        blakeConnects();
        ethernet(false);
        ethernet(true);
        idleStateMachine();
        assertTrue(host.tethering.getTethered().isEmpty());
    }

    @Test
    public void ipv6IsEnabledOnWlanElseEthernetIsToggled() throws Exception {
        wire();
        ethernet(false);
        host.nvWifi.setAppProperty("enable.ipv6", "1", host.channel);
        idleStateMachine();
        // On wlan, enable.ipv6 sends a single request, turning IPv6 on for wlan0.
        assertEquals(List.of("ipv6 on wlan0"), host.networkManagement.getRequests());

        ethernet(true);
        host.nvWifi.setAppProperty("enable.ipv6", "1", host.channel);
        idleStateMachine();
        List<String> expected = new ArrayList<>(List.of("ipv6 on wlan0"));
        // On ethernet the expected list adds a down-then-up pair for each host interface whose
        // name matches the system ethernet regex, so the expectation depends on the machine
        // running the test.
        String ethernet = Resources.getSystem().getString(com.android.internal.R.string.config_ethernet_iface_regex);
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (iface.getName().matches(ethernet)) {
                expected.addAll(List.of("down " + iface.getName(), "up " + iface.getName()));
            }
        }
        assertEquals(expected, host.networkManagement.getRequests());
    }

    @Test
    public void defaultMacRaisesAnAlertAndAnOngoingNotification() {
        wire();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        // The first address raises nothing; the second must raise an alert whose message is two
        // strings joined by a newline, plus an ongoing notification with id 1.
        host.nvWifi.checkDefaultMac("02:11:22:33:44:55");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        host.nvWifi.checkDefaultMac("00:90:4c:11:22:33");
        CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        assertEquals(context.getString(R.string.dmac_alert) + "\n"
                + context.getString(R.string.mr_release_notes_link), message.toString());
        assertEquals(android.app.Notification.FLAG_ONGOING_EVENT,
                shadowOf(notifications).getNotification(1).flags);
    }

    @Test
    public void betaUserAboveLevelThree() {
        wire();
        // OTA level 3 is not enough; 4 is the lowest level shown to count.
        host.betaProgram.setOtaLevel(3);
        assertFalse(host.nvWifi.isIbetaUser());
        host.betaProgram.setOtaLevel(4);
        assertTrue(host.nvWifi.isIbetaUser());
    }

    @Test
    public void driverFigures() {
        wire();
        // -1 stands for no max link speed from the driver; once one is set, the number is parsed
        // from the reply.
        assertEquals(-1, host.nvWifi.getMaxLinkSpeed());
        host.wifiNative.setMaxLinkSpeed(866);
        assertEquals(866, host.nvWifi.getMaxLinkSpeed());

        assertTrue(host.nvWifi.updateChannelList());
        assertTrue(driverGot("IFNAME=wlan0 DRIVER UPDATE_CHANNEL_LIST"));
        assertEquals("2.4GHz 5GHz", host.nvWifi.getFreqCapability());

        // getNvProperty is expected to keep the first value it read, so after the driver's value
        // changes to 2 it still returns 1.
        host.wifiNative.setAppProperty("game.mode", "1");
        assertEquals("1", host.nvWifi.getNvProperty("game.mode"));
        host.wifiNative.setAppProperty("game.mode", "2");
        assertEquals("1", host.nvWifi.getNvProperty("game.mode"));
    }

    @Test
    public void freqConflictCheckFindsNoWlanFrequencyAndTheBroadcastGoesOut() {
        wire();
        blakeConnects();

        // An empty WifiConfiguration gives no wlan frequency, so no P2P_GROUP_REMOVE is sent even
        // while the group is connected.
        host.nvWifi.checkAndHandleIfFreqConflict(new WifiConfiguration());
        assertFalse(driverGot("P2P_GROUP_REMOVE"));

        host.nvWifi.sendfreqConflictChangeBroadcast();
        // freqConflictState must be 1 in the first NV_STATE_CHANGE broadcast; the 0 default would
        // show if the extra were missing.
        assertEquals(1, broadcasts(NV_STATE_CHANGE).get(0).getIntExtra("freqConflictState", 0));
    }
}
