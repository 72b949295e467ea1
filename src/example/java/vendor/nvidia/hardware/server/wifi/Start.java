/*
 * Wires the Wi-Fi vendor classes into a Robolectric application and drives one start-up with them.
 * wire registers three binder services with ShadowServiceManager and installs the beta-program
 * content provider. It then builds the WifiStateMachine, takes its WifiNative and NvWifi, and
 * connects the AsyncChannel. Last it builds the factory and location-based country-code objects
 * and applies their codes in that order. setWifiState sends the state broadcast and drains the
 * main looper, so receivers have run before the caller reads anything. The test classes reuse wire
 * and setWifiState.
 */
package vendor.nvidia.hardware.server.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.ICountryDetector;
import android.net.ITetheringConnector;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.INetworkManagementService;
import android.os.Looper;

import com.android.internal.util.AsyncChannel;
import com.android.server.LocalCountryDetectorService;
import com.android.server.LocalNetworkManagementService;
import com.android.server.LocalTetheringService;
import com.android.server.wifi.WifiNative;
import com.android.server.wifi.WifiStateMachine;
import com.nvidia.ibeta.BetaProgramProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The start: the Wi-Fi service's part, under Robolectric as the Android host. It registers the
 * system-service stand-ins, creates the state machine stand-in (and so NvWifi), the factory and the
 * location-based country code, starts the supplicant, turns Wi-Fi on and prints what came back.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** What the start wired up, for whoever drives it. */
    public static class Host {
        /**
         * These three objects are final and created with Host, so they exist before wire registers
         * them; tests later read what they recorded, such as tethered interfaces and requests.
         */
        public final LocalNetworkManagementService networkManagement =
                new LocalNetworkManagementService();
        public final LocalTetheringService tethering = new LocalTetheringService();
        public final LocalCountryDetectorService countryDetector =
                new LocalCountryDetectorService();
        /**
         * Filled in by wire, one after another; on a Host that wire did not build they stay null.
         */
        public BetaProgramProvider betaProgram;
        public WifiStateMachine wifiStateMachine;
        public WifiNative wifiNative;
        public NvWifi nvWifi;
        public NvFctCountryCode fctCountryCode;
        public WifiLocationBasedCountryCode locationCountryCode;
        /** The Wi-Fi service's channel to the state machine. */
        public final AsyncChannel channel = new AsyncChannel();
    }

    /** Creates the classes and sets the country codes as the Wi-Fi service does. */
    public static Host wire(Context context) {
        Host host = new Host();
        // The services are registered before the state machine is constructed, so lookups through
        // ServiceManager made during construction can find them.
        ShadowServiceManager.addBinderService(Context.NETWORKMANAGEMENT_SERVICE,
                INetworkManagementService.class, host.networkManagement);
        ShadowServiceManager.addBinderService(Context.TETHERING_SERVICE,
                ITetheringConnector.class, host.tethering);
        ShadowServiceManager.addBinderService(Context.COUNTRY_DETECTOR,
                ICountryDetector.class, host.countryDetector);
        host.betaProgram = Robolectric.setupContentProvider(BetaProgramProvider.class, "com.nvidia.ibeta");

        host.wifiStateMachine = new WifiStateMachine(context);
        host.wifiNative = host.wifiStateMachine.getWifiNative();
        host.nvWifi = host.wifiStateMachine.getNvWifi();
        // connectSync sends replies to the main looper and requests to the state machine's
        // handler; the tests pass this channel to NvWifi's app-property calls.
        host.channel.connectSync(context, new Handler(Looper.getMainLooper()),
                host.wifiStateMachine.getHandler());

        host.fctCountryCode = new NvFctCountryCode(context, host.wifiNative, host.nvWifi);
        // verifySignature comes before setCountryCodeNV, as NvFctCountryCodeTest repeats when it
        // re-checks a changed file; the location-based object is handed the factory object, so it
        // is built after it.
        host.fctCountryCode.verifySignature();
        host.fctCountryCode.setCountryCodeNV();
        host.locationCountryCode = new WifiLocationBasedCountryCode(context,
                host.wifiStateMachine, host.wifiNative, host.fctCountryCode);
        host.locationCountryCode.setCountryCodeNV();
        return host;
    }

    /** Sends the Wi-Fi state broadcast, as the service does, and delivers it. */
    public static void setWifiState(Context context, int wifiState) {
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState));
        // Idling the main looper delivers the broadcast and runs whatever it queued, so the caller
        // sees the receivers' effects as soon as this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Host host = wire(context);
        // The supplicant is marked running before the enable broadcast; NvWifiMonitorTest shows
        // that without this the monitor fails to start on wlan0.
        host.wifiStateMachine.setSupplicantRunning(true);
        setWifiState(context, WifiManager.WIFI_STATE_ENABLED);

        System.out.println("factory country code: " + host.fctCountryCode.getCountryCode());
        System.out.println("country code in the driver: " + host.wifiNative.getCountryCode());
        System.out.println("monitoring wlan0: " + host.wifiNative.isConnected());
    }
}
