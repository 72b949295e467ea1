package vendor.nvidia.hardware.server.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.Country;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

public class WifiLocationBasedCountryCodeTest extends WifiTestBase {

    /**
     * The three broadcasts that announce a SIM country change; the first test shows that each of
     * them is acted on.
     */
    private static final String SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    private static final String SUBINFO_CONTENT_CHANGE = "android.intent.action.ACTION_SUBINFO_CONTENT_CHANGE";
    private static final String SUBINFO_RECORD_UPDATED = "android.intent.action.ACTION_SUBINFO_RECORD_UPDATED";

    /**
     * Field initialisers run after WifiTestBase's, so context is already set here.
     */
    private final ContentResolver resolver = context.getContentResolver();
    private final LocationManager locationManager = context.getSystemService(LocationManager.class);

    /**
     * Wires the start, then adds a location-based country code with no factory code: the driver's
     * country code map lives in the device tree, which this machine lacks, so with a factory code
     * every code would be replaced by it.
     */
    private WifiLocationBasedCountryCode withoutFactoryCode(boolean locationBased) {
        wire();
        ShadowSystemProperties.override("ro.factory.wifi.lbs", String.valueOf(locationBased));
        return new WifiLocationBasedCountryCode(context, host.wifiStateMachine, host.wifiNative, null);
    }

    /**
     * Sets the SIM's country on the telephony shadow, then announces it with the given action;
     * idle() lets the receivers run before the caller checks.
     */
    private void simCountry(String iso, String action) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso(iso);
        context.sendBroadcast(new Intent(action));
        idle();
    }

    private void supplicant(boolean running) {
        host.wifiStateMachine.setSupplicantRunning(running);
        idle();
    }

    /**
     * True while any location update listener is registered, that is, while the code is asking for
     * fixes.
     */
    private boolean updating() {
        return !shadowOf(locationManager).getLocationUpdateListeners().isEmpty();
    }

    /**
     * Counts only commands that end in exactly "DRIVER COUNTRY <code>", so an IFNAME= prefix still
     * counts and another code does not; tests use it to check that a code was not sent twice.
     */
    private long countryCommands(String code) {
        return host.wifiNative.getCommands().stream().filter(c -> c.endsWith("DRIVER COUNTRY " + code)).count();
    }

    @Test
    public void simCountryGoesUpperCasedToTheDriver() {
        withoutFactoryCode(false);

        simCountry("de", SIM_STATE_CHANGED);
        assertEquals("DE", host.wifiNative.getCountryCode());
        simCountry("fr", SUBINFO_CONTENT_CHANGE);
        assertEquals("FR", host.wifiNative.getCountryCode());
        // The code set is also kept in this global setting, which the later tests use as the kept
        // code.
        assertEquals("FR", Settings.Global.getString(resolver, "wifi_country_code_nv"));

        // An empty ISO is ignored: the code stays FR, and FR was sent only once, counting the
        // earlier send.
        simCountry("", SUBINFO_RECORD_UPDATED);
        assertEquals("FR", host.wifiNative.getCountryCode());
        assertEquals(1, countryCommands("FR"));
    }

    @Test
    public void supplicantConnectedStartsUpdatesUntilACountryIsDetected() throws Exception {
        withoutFactoryCode(true);
        // a country from the locale is no Wi-Fi country code
        host.countryDetector.setCountry(new Country("DE", Country.COUNTRY_SOURCE_LOCALE));
        supplicant(true);

        assertTrue(updating());
        // One country listener is added alongside the location updates.
        assertEquals(1, host.countryDetector.getListenerCount());
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Time left until the alarm; a value between 50 and 60 seconds means a timeout of at most
        // a minute, with room for the time passed since it was scheduled.
        long timeout = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(timeout > 50_000 && timeout <= 60_000);
        assertNull(host.wifiNative.getCountryCode());

        // A network-sourced country is taken: the code is set, and the updates, the listener and
        // the alarm are all dropped.
        host.countryDetector.setCountry(new Country("FR", Country.COUNTRY_SOURCE_NETWORK));
        idle();
        assertEquals("FR", host.wifiNative.getCountryCode());
        assertFalse(updating());
        assertEquals(0, host.countryDetector.getListenerCount());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void locationFixWithoutADetectedCountrySetsTheKeptCode() {
        withoutFactoryCode(true);
        // The kept code, used when a fix arrives and no country was detected.
        Settings.Global.putString(resolver, "wifi_country_code_nv", "JP");
        supplicant(true);
        assertTrue(updating());

        shadowOf(locationManager).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        idle();
        assertEquals("JP", host.wifiNative.getCountryCode());
        assertFalse(updating());
    }

    @Test
    public void timeoutStopsUpdatesAndRetriesAnHourLater() throws Exception {
        withoutFactoryCode(true);
        supplicant(true);

        // Fires the timeout alarm's PendingIntent as AlarmManager would.
        shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();
        assertFalse(updating());

        // The retry runs on the state machine's looper, so that looper is idled: nothing happens
        // at 59 minutes, and updates restart at 60.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        idleStateMachine();
        assertFalse(updating());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        idleStateMachine();
        assertTrue(updating());
    }

    @Test
    public void locationOffStopsUpdatesAndOnStartsThemWhileSupplicantRuns() {
        withoutFactoryCode(true);
        supplicant(true);

        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(updating());
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(updating());

        // With the supplicant stopped, turning location back on must not restart updates.
        supplicant(false);
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertFalse(updating());
    }

    /**
     * Writes the location mode, then broadcasts the providers-changed action so that the code
     * re-reads it.
     */
    private void locationMode(int mode) {
        Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, mode);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
    }

    @Test
    public void supplicantStoppedStopsUpdatesAndForgetsTheLastCode() throws Exception {
        withoutFactoryCode(true);
        host.countryDetector.setCountry(new Country("DE", Country.COUNTRY_SOURCE_LOCALE));
        supplicant(true);
        simCountry("fr", SIM_STATE_CHANGED);

        // Stopping the supplicant also forgets FR, so the same SIM country reaches the driver a
        // second time; codeLastWrittenIsNotWrittenAgain shows that a repeat is otherwise not sent.
        supplicant(false);
        assertFalse(updating());
        simCountry("fr", SIM_STATE_CHANGED);
        assertEquals(2, countryCommands("FR"));
    }

    @Test
    public void atStartTheKeptLocationCodeIsSet() {
        WifiLocationBasedCountryCode locationCode = withoutFactoryCode(true);
        // An empty kept value reads as null, not as an empty code.
        Settings.Global.putString(resolver, "wifi_country_code_nv", "");
        assertNull(locationCode.getCountryCodeNV());

        Settings.Global.putString(resolver, "wifi_country_code_nv", "JP");
        // Sends the kept code to the driver.
        locationCode.setCountryCodeNV();
        assertEquals("JP", host.wifiNative.getCountryCode());
        assertEquals("JP", locationCode.getCountryCodeNV());
    }

    @Test
    public void atStartTheFactoryCodeIsSetWithoutALocationCode() {
        // A factory config path that does not exist, with ro.factory.wifi.nct on; the test expects
        // the start alone to set US and to send it exactly twice.
        ShadowSystemProperties.override("ro.factory.wifi", "/nonexistent");
        ShadowSystemProperties.override("ro.factory.wifi.nct", "true");
        wire();

        assertEquals("US", host.locationCountryCode.getCountryCodeNV());
        assertEquals(2, countryCommands("US"));
    }

    @Test
    public void codeTheDriverMapLacksIsReplacedByTheFactoryCode() {
        // Here host's own instance, which has a factory code, handles the SIM change, so DE is
        // replaced by US both in the driver and in the setting.
        ShadowSystemProperties.override("ro.factory.wifi.nct", "true");
        wire();

        simCountry("de", SIM_STATE_CHANGED);
        assertEquals("US", host.wifiNative.getCountryCode());
        assertEquals("US", Settings.Global.getString(resolver, "wifi_country_code_nv"));
    }

    @Test
    public void mockLocationOnAUserBuildSetsNothing() {
        withoutFactoryCode(true);
        // On a user build with mock locations allowed, even a SIM country is not set.
        ShadowSystemProperties.override("ro.build.type", "user");
        Settings.Secure.putInt(resolver, Settings.Secure.ALLOW_MOCK_LOCATION, 1);

        simCountry("de", SIM_STATE_CHANGED);
        assertNull(host.wifiNative.getCountryCode());
    }

    @Test
    public void codeLastWrittenIsNotWrittenAgain() {
        withoutFactoryCode(false);

        // Sending the same code as last time does nothing: DE goes to the driver once.
        simCountry("de", SIM_STATE_CHANGED);
        simCountry("de", SIM_STATE_CHANGED);
        assertEquals(1, countryCommands("DE"));
    }
}
