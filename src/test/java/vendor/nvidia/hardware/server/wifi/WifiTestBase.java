package vendor.nvidia.hardware.server.wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Wires the classes through the start for each test and cleans up after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WifiTestBase {

    /**
     * Files that tests may write with writeFile; they are deleted after every test, whether or not
     * they exist.
     */
    static final String SCAN_CONFIG = "/data/misc/wifi/wifi_scan_config.conf";
    static final String SUPPLICANT_CONFIG = "/data/misc/wifi/wpa_supplicant.conf";
    /** A caller that no running process has: its scans go by the DEFAULT profile. */
    static final int UNKNOWN_PID = 4242;

    protected final Context context = RuntimeEnvironment.getApplication();
    protected Start.Host host;

    @Before
    public void forgetMonitor() {
        // NvWifiMonitor is a process-wide singleton: every test starts with none
        ReflectionHelpers.setStaticField(NvWifiMonitor.class, "sNvWifiMonitor", null);
        ReflectionHelpers.setStaticField(NvWifiMonitor.class, "mNvWifi", null);
    }

    @After
    public void stopMonitorAndFiles() {
        // Only when wire() ran; stops monitoring wlan0 so that it does not carry into the next
        // test.
        if (host != null) {
            NvWifiMonitor.getInstance(context, null).stopMonitoring("wlan0");
        }
        new File(SCAN_CONFIG).delete();
        new File(SUPPLICANT_CONFIG).delete();
    }

    protected Start.Host wire() {
        host = Start.wire(context);
        return host;
    }

    /** Wires the start, starts the supplicant and turns Wi-Fi on. */
    protected Start.Host wifiOn() {
        wire();
        host.wifiStateMachine.setSupplicantRunning(true);
        Start.setWifiState(context, WifiManager.WIFI_STATE_ENABLED);
        return host;
    }

    /**
     * Sets the Ethernet network info on the connectivity shadow, then broadcasts
     * CONNECTIVITY_ACTION so that listeners re-read it.
     */
    void ethernet(boolean connected) {
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(null,
                        ConnectivityManager.TYPE_ETHERNET, 0, true, state));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** A Blake controller joins the P2P group that this device owns. */
    void blakeConnects() {
        host.wifiNative.setAppProperty("blake.conn.count", "1");
        ownP2pGroup(true);
    }

    void ownP2pGroup(boolean withClient) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(true);
        group.setInterface("p2p-wlan0-0");
        if (withClient) {
            // One client in the group; without it, the device owns an empty group.
            group.addClient("02:00:00:00:00:07");
        }
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
        idle();
    }

    /** Whether the supplicant stand-in received a command holding this text. */
    boolean driverGot(String command) {
        // Substring match: "COUNTRY" also matches "DRIVER COUNTRY DE".
        return host.wifiNative.getCommands().stream().anyMatch(sent -> sent.contains(command));
    }

    boolean scan(int pid) {
        // Calls the scan policy directly, with the pid as arg1 and no target handler; returns
        // whether the policy allows the scan.
        return host.nvWifi.NvStartScan(Message.obtain(null, 0, pid, 0));
    }

    static void writeFile(String path, String text) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    static void idle() {
        // Runs everything queued on the main looper, where broadcasts are delivered, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleStateMachine() {
        // Needs wire() first; runs what is due on the state machine's own HandlerThread, such as
        // posted scan checks or work that a clock advance has made due.
        shadowOf(host.wifiStateMachine.getHandler().getLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about 5 seconds), then asserts, so a condition that
        // is never met fails instead of hanging.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The monitor's reader thread broadcasts too: the list is read under its own lock. */
    List<Intent> broadcasts(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) {
            // Returns a filtered copy, so later broadcasts do not change it.
            return sent.stream().filter(intent -> action.equals(intent.getAction()))
                    .collect(Collectors.toList());
        }
    }
}
