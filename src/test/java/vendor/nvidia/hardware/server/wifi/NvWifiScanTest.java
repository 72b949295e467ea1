/*
 * Exercises NvWifi's scan gating, which reads profiles from the scan configuration file when
 * NvWifi is built and decides, request by request, whether a scan goes through. A profile is a
 * scan={...} block of key=value lines; a few keys stand outside any block. profiles writes the
 * file and rebuilds the host, and scan(pid) asks whether a request is let through. scanCompletes
 * follows an allowed scan with checkAndSetScan, so the next request is judged without the running
 * one in the way. Power broadcasts, screen state, the accelerometer, process importance,
 * supplicant state and app properties are set through Robolectric shadows to select profiles and
 * rates.
 */
package vendor.nvidia.hardware.server.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Message;
import android.view.Display;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class NvWifiScanTest extends WifiTestBase {

    private static final int GAME_PID = 1001;
    private static final int GAME_UID = 10001;

    /**
     * Built with the test object; the accelerometer is added to the sensor manager only in tests
     * that need it.
     */
    private final ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    private void profiles(String... lines) throws IOException {
        // Lines are joined with newlines and end with one; wire runs after the write because
        // profiles are read only when NvWifi is built, as profilesAreReadAtConstruction shows.
        writeFile(SCAN_CONFIG, String.join("\n", lines) + "\n");
        wire();
    }

    /** A scan that is let through, and its results. */
    private void scanCompletes(int pid) {
        assertTrue(scan(pid));
        host.nvWifi.checkAndSetScan();
    }

    private void game(int importance) {
        // The same pid and uid are reused each time, and setProcesses replaces the whole list, so
        // after each call the game is the only running process.
        RunningAppProcessInfo game = new RunningAppProcessInfo("com.example.game", GAME_PID, null);
        game.uid = GAME_UID;
        game.importance = importance;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
    }

    private void power(String action) {
        // Every action carries the same extras, so only the action itself tells the receiver
        // whether power is connected.
        context.sendBroadcast(new Intent(action).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        idle();
    }

    private void accelerate(float x, float y, float z) {
        // Each event is stamped with the current nanosecond time, so later events carry later
        // timestamps.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void profilesAreReadAtConstruction() throws Exception {
        wire();
        // The file is written after wire, so the first scan still follows the host built without
        // it; the second wire reads the blocking profile.
        writeFile(SCAN_CONFIG, "scan={\n app=DEFAULT\n display=1\n rate=-1\n}\n");
        assertTrue(scan(UNKNOWN_PID));

        wire();
        assertFalse(scan(UNKNOWN_PID));
    }

    @Test
    public void profileOfTheCallingAppElseDefaultAndAlarmForAlarmScans() throws Exception {
        profiles("scan={", "app=com.example.game", "foreground=1", "rate=-1", "}",
                "scan={", "app=DEFAULT", "display=1", "rate=0", "}",
                "scan={", "app=ALARM", "display=1", "rate=-1", "}");

        game(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // arg1 carries the game's pid in; the assertion shows NvStartScan replaced it with the
        // uid, and the foreground profile's rate of -1 refuses the scan.
        Message message = Message.obtain(null, 0, GAME_PID, 0);
        assertFalse(host.nvWifi.NvStartScan(message));
        assertEquals(GAME_UID, message.arg1);

        // Once cached, the game no longer matches foreground=1 and falls back to DEFAULT with rate
        // 0; a null message is expected to be refused.
        game(RunningAppProcessInfo.IMPORTANCE_CACHED);
        scanCompletes(GAME_PID);
        scanCompletes(UNKNOWN_PID);
        assertFalse(host.nvWifi.NvStartScan(null));
    }

    @Test
    public void stationStateComesFromTheSupplicant() throws Exception {
        profiles("scan={", "app=DEFAULT", "wpastate=CONNECTED", "display=1", "rate=-1", "}");

        assertTrue(scan(UNKNOWN_PID));
        // resetScanBlocked clears the hold left by the scan just allowed, so the next request is
        // judged by its profile alone.
        host.nvWifi.resetScanBlocked();
        // COMPLETED is expected to satisfy wpastate=CONNECTED, which selects the blocking profile.
        host.wifiNative.setWpaState("COMPLETED");
        assertFalse(scan(UNKNOWN_PID));
    }

    @Test
    public void propertyAndDisplayRulesChooseTheProfile() throws Exception {
        profiles("scan={", "app=DEFAULT", "appproperty=persist.wifi.scan:quiet", "rate=-1", "}",
                "scan={", "app=DEFAULT", "nvappproperty=game.mode:>1", "rate=-1", "}",
                "scan={", "app=DEFAULT", "display=1", "rate=-1", "}");
        // game.mode 1 fails >1, the property is unset and the display is off, so no blocking
        // profile matches and the first scan passes.
        host.wifiNative.setAppProperty("game.mode", "1");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        assertTrue(scan(UNKNOWN_PID));
        host.nvWifi.resetScanBlocked();

        ShadowSystemProperties.override("persist.wifi.scan", "quiet");
        assertFalse(scan(UNKNOWN_PID));
        ShadowSystemProperties.override("persist.wifi.scan", "");

        // The call returns 0, and game.mode 2 now matches >1, which blocks the scan.
        assertEquals(0, host.nvWifi.setAppProperty("game.mode", "2", host.channel));
        assertFalse(scan(UNKNOWN_PID));
        // Reset to 0 so that only the display rule can match once the screen turns on.
        host.nvWifi.setAppProperty("game.mode", "0", host.channel);

        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_ON);
        assertFalse(scan(UNKNOWN_PID));
    }

    @Test
    public void negativeRateBlocksAndBroadcastsCachedResultsASecondLater() throws Exception {
        profiles("scan={", "app=DEFAULT", "display=1", "rate=-1", "}");

        // A rate of -1 refuses the scan and answers with cached results after a second: nothing at
        // once, then one SCAN_RESULTS_AVAILABLE broadcast after the shadow clock advances and the
        // state machine is drained.
        assertFalse(scan(UNKNOWN_PID));
        assertTrue(broadcasts(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idleStateMachine();
        assertEquals(1, broadcasts(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).size());
    }

    @Test
    public void rateHoldsOnBatteryOnly() throws Exception {
        // Two scans pass before any battery broadcast; after BATTERY_CHANGED the next one is
        // refused, and POWER_CONNECTED lets one through again.
        profiles("scan={", "app=DEFAULT", "display=1", "rate=60", "}");
        host.nvWifi.handleScreenStateChanged(true);
        scanCompletes(UNKNOWN_PID);
        scanCompletes(UNKNOWN_PID);

        power(Intent.ACTION_BATTERY_CHANGED);
        assertFalse(scan(UNKNOWN_PID));
        power(Intent.ACTION_POWER_CONNECTED);
        scanCompletes(UNKNOWN_PID);
    }

    @Test
    public void displayOffRateHoldsWhileTheScreenIsOff() throws Exception {
        // With the screen on the rate is 0; turning the screen off switches to displayoffrate,
        // which refuses a scan that comes right after the last one.
        profiles("scan={", "app=DEFAULT", "display=1", "rate=0", "displayoffrate=600", "}");
        power(Intent.ACTION_BATTERY_CHANGED);
        host.nvWifi.handleScreenStateChanged(true);
        scanCompletes(UNKNOWN_PID);
        scanCompletes(UNKNOWN_PID);

        host.nvWifi.handleScreenStateChanged(false);
        assertFalse(scan(UNKNOWN_PID));
    }

    @Test
    public void backOffGrowsWhileStillAndMovementRestartsTheBlockedScan() throws Exception {
        sensors.addSensor(accelerometer);
        // With rate 1 and maxexpotime 8, one completed scan is expected to leave
        // mCurrentExpoScanRate at 2000, and a device sensing gravity alone is refused another
        // scan.
        profiles("devicenomovementtime=0", "maxexpotime=8",
                "scan={", "app=DEFAULT", "display=1", "rate=1", "scanexponential=1", "}");
        power(Intent.ACTION_BATTERY_CHANGED);
        host.nvWifi.handleScreenStateChanged(true);
        accelerate(0f, 0f, 9.8f);

        scanCompletes(UNKNOWN_PID);
        assertEquals(2000, host.nvWifi.mCurrentExpoScanRate);
        assertFalse(scan(UNKNOWN_PID));
        assertTrue(host.wifiStateMachine.getScans().isEmpty());

        // The wait uses real time, not ShadowSystemClock, before a clear change in acceleration;
        // one recorded scan on the state machine shows the refused scan was then started.
        Thread.sleep(1100);
        accelerate(10f, 10f, 10f);
        assertEquals(1, host.wifiStateMachine.getScans().size());
    }

    @Test
    public void splitScanRunsEachChannelGroupThenUnblocks() throws Exception {
        // Groups are separated by -- and each is a comma list with spaces allowed; the expected
        // result is the three groups scanned in order, with the block cleared at the end.
        profiles("scan={", "app=DEFAULT", "display=1", "rate=0", "splitscan=2412,2437--5180, 5200--5745", "}");

        host.wifiStateMachine.startScan(UNKNOWN_PID, 0, null, null);
        idleStateMachine();
        assertEquals(Arrays.asList(Set.of(2412, 2437), Set.of(5180, 5200), Set.of(5745)),
                host.wifiStateMachine.getScans());
        assertFalse(host.nvWifi.mScanBlocked);
    }

    @Test
    public void scansWaitForTheRunningOneUntilItEndsOrTimesOut() throws Exception {
        profiles("scanongoingmaxblocktime=5000", "scan={", "app=DEFAULT", "display=1", "rate=0", "}");

        assertTrue(scan(UNKNOWN_PID));
        assertFalse(scan(UNKNOWN_PID));
        // A request from SPLIT_SCAN_SOURCE passes while another scan runs; the hold ends once
        // scanongoingmaxblocktime passes on the shadow clock, and flushScanMonitor ends it as
        // well.
        assertTrue(scan(NvWifi.SPLIT_SCAN_SOURCE));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        idleStateMachine();
        assertTrue(scan(UNKNOWN_PID));

        host.nvWifi.flushScanMonitor();
        assertTrue(scan(UNKNOWN_PID));
    }

    @Test
    public void screenStateSwitchesTheAccelerometerAndKeepsTheDisplayOffRateForBlake() throws Exception {
        sensors.addSensor(accelerometer);
        profiles("scan={", "app=DEFAULT", "display=1", "rate=0", "displayoffrate=120", "scanexponential=1", "}");

        // Both screen changes return true, and the accelerometer listener is registered only while
        // the screen is on; after blakeConnects, screen-off returns false and displayoffrate 120
        // shows up as 120000 in mPnoScanRate.
        assertTrue(host.nvWifi.handleScreenStateChanged(false));
        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(host.nvWifi.handleScreenStateChanged(true));
        assertEquals(1, sensors.getListeners().size());

        blakeConnects();
        assertFalse(host.nvWifi.handleScreenStateChanged(false));
        assertEquals(120000, host.nvWifi.mPnoScanRate);
    }
}
