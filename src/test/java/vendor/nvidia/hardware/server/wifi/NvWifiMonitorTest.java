/*
 * Drives NvWifiMonitor through the wired host. Wi-Fi state broadcasts and ethernet changes start
 * and stop it, and events queued on the host's WifiNative are fed to it. Results are read as
 * broadcasts, log lines and live threads named NvWifiMonitor. Because results arrive
 * asynchronously, checks poll with await rather than only idling the main looper.
 */
package vendor.nvidia.hardware.server.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class NvWifiMonitorTest extends WifiTestBase {

    private static final String EAP_STARTED = "android.net.wifi.p2p.WIFI_EAP_STARTED";
    private static final String FREQUENCY_CONFLICT = "android.net.wifi.p2p.FREQUENCY_CONFLICT_OCCURED";

    /**
     * Counts live threads by name across the whole JVM, so a monitor thread left over from another
     * test would be counted too.
     */
    private static long monitorThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("NvWifiMonitor") && thread.isAlive()).count();
    }

    /** Queues an EAP start last and waits for its broadcast: every event before it is handled. */
    private void awaitEvents() throws InterruptedException {
        // The count is taken before queueing, so this still works when earlier EAP broadcasts
        // exist; the marker event carries no IFNAME prefix.
        int before = broadcasts(EAP_STARTED).size();
        host.wifiNative.queueEvent("CTRL-EVENT-EAP-STARTED 02:00:00:00:00:09");
        await(() -> broadcasts(EAP_STARTED).size() > before);
    }

    @Test
    public void wifiEnabledStartsMonitoringAndDisabledEndsIt() throws Exception {
        wifiOn();
        assertTrue(host.wifiNative.isConnected());
        // The wait is for exactly one thread, not at least one.
        await(() -> monitorThreads() == 1);

        Start.setWifiState(context, WifiManager.WIFI_STATE_DISABLED);
        assertFalse(host.wifiNative.isConnected());
        await(() -> monitorThreads() == 0);
    }

    @Test
    public void ethernetConnectedStopsMonitoring() throws Exception {
        wifiOn();
        ethernet(true);
        assertFalse(host.wifiNative.isConnected());
        await(() -> monitorThreads() == 0);
    }

    @Test
    public void supplicantThatNeverAnswersEndsInFailed() {
        // The supplicant is never marked running here, so the connection attempt fails and only
        // the log line records it.
        wire();
        Start.setWifiState(context, WifiManager.WIFI_STATE_ENABLED);

        assertFalse(host.wifiNative.isConnected());
        assertTrue(ShadowLog.getLogsForTag("NvWifiMonitor").stream()
                .anyMatch(log -> log.msg.equals("startMonitoring(wlan0) failed!")));
    }

    @Test
    public void supplicantThatTerminatesIsConnectedAgainOnTheNextEnable() throws Exception {
        wifiOn();
        // Stopping the supplicant alone, with no Wi-Fi state change, must end the monitor thread;
        // the next enable then has to reconnect.
        host.wifiNative.setSupplicantRunning(false);
        await(() -> monitorThreads() == 0);

        host.wifiNative.setSupplicantRunning(true);
        Start.setWifiState(context, WifiManager.WIFI_STATE_ENABLED);
        assertTrue(host.wifiNative.isConnected());
    }

    @Test
    public void driverHangRestartsTheSupplicant() throws Exception {
        wifiOn();
        host.wifiNative.queueEvent("IFNAME=wlan0 CTRL-EVENT-DRIVER-STATE HANGED");

        // Three connection-change broadcasts are awaited; index 0 is not checked, while indexes 1
        // and 2 must report disconnected and then connected again.
        await(() -> broadcasts(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).size() == 3);
        List<Intent> changes = broadcasts(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        assertFalse(changes.get(1).getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        assertTrue(changes.get(2).getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
    }

    @Test
    public void eapStartedBroadcastsTheDevice() throws Exception {
        wifiOn();
        host.wifiNative.queueEvent("IFNAME=p2p0 CTRL-EVENT-EAP-STARTED 02:11:22:33:44:55");

        await(() -> broadcasts(EAP_STARTED).size() == 1);
        WifiP2pDevice device = broadcasts(EAP_STARTED).get(0).getParcelableExtra("wifiP2pDevice");
        assertEquals("02:11:22:33:44:55", device.deviceAddress);
    }

    @Test
    public void groupRemovedForAFrequencyConflictIsBroadcast() throws Exception {
        wifiOn();
        // Two frequency-conflict broadcasts are expected from these five lines, which mix prefixed
        // and unprefixed forms, a requested removal, two status codes and a prefix with no event
        // after it.
        host.wifiNative.queueEvent("P2P-GROUP-REMOVED p2p-wlan0-0 GO reason=REQUESTED");
        host.wifiNative.queueEvent("P2P-GROUP-REMOVED status=3");
        host.wifiNative.queueEvent("IFNAME=wlan0");
        host.wifiNative.queueEvent("IFNAME=p2p-wlan0-0 P2P-GROUP-REMOVED p2p-wlan0-0 GO reason=FREQ_CONFLICT");
        host.wifiNative.queueEvent("P2P-GROUP-REMOVED status=7");
        awaitEvents();

        assertEquals(2, broadcasts(FREQUENCY_CONFLICT).size());
    }

    @Test
    public void registeredHandlersAreKeptWithoutDelivery() throws Exception {
        wifiOn();
        Handler handler = new Handler(Looper.getMainLooper());
        NvWifiMonitor monitor = NvWifiMonitor.getInstance(context, null);
        // The same interface, message code and handler are registered twice, yet after a wlan0
        // event the handler must hold no message.
        monitor.registerHandler("wlan0", 1, handler);
        monitor.registerHandler("wlan0", 1, handler);
        host.wifiNative.queueEvent("IFNAME=wlan0 CTRL-EVENT-DRIVER-STATE OK");
        awaitEvents();

        idle();
        assertFalse(handler.hasMessages(1));
    }
}
