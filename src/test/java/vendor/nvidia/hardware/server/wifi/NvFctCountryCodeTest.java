/*
 * Checks how NvFctCountryCode picks the factory country code from system properties and a signed
 * file, and where it publishes the code. It writes to the Global settings
 * wifi_factory_country_code and firmware_country_code and sends the driver's COUNTRY command. Each
 * test sets its properties before wire, because wire verifies and applies the code at once.
 */
package vendor.nvidia.hardware.server.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

public class NvFctCountryCodeTest extends WifiTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads a Settings.Global value through the test context; null means the key was never
     * written.
     */
    private String global(String name) {
        return Settings.Global.getString(context.getContentResolver(), name);
    }

    @Test
    public void noSkuDefaultLeavesTheDriverItsOwnCode() {
        wire();

        assertNull(host.fctCountryCode.getCountryCode());
        assertNull(global("wifi_factory_country_code"));
        // With no SKU property, no DRIVER COUNTRY command is sent at all.
        assertFalse(driverGot("DRIVER COUNTRY"));
    }

    @Test
    public void nctSkuGivesUsToSettingsAndDriver() {
        ShadowSystemProperties.override("ro.factory.wifi.nct", "true");
        wire();

        assertEquals("US", host.fctCountryCode.getCountryCode());
        assertEquals("US", global("wifi_factory_country_code"));
        assertEquals("Q2/998", global("firmware_country_code"));
        assertEquals("US", host.wifiNative.getCountryCode());
    }

    @Test
    public void signedFileFallsBackToTheSkuDefault() throws Exception {
        String dir = folder.getRoot().getPath();
        writeFile(dir + "/country_code.txt", "EU\r\n");
        // The file holds a code different from the SKU default, so an expected US shows the
        // invalid signature caused the fallback.
        writeFile(dir + "/country_code.sig", "not a signature");
        ShadowSystemProperties.override("ro.factory.wifi", dir);
        ShadowSystemProperties.override("ro.factory.wifi.nct", "true");
        wire();
        assertEquals("US", host.fctCountryCode.getCountryCode());

        // a missing signature file falls back too
        new File(dir + "/country_code.sig").delete();
        ShadowSystemProperties.override("ro.factory.wifi.nct", "false");
        // The property changes after wire, so verifySignature is called again by hand; the code
        // becomes null while firmware_country_code keeps its earlier value.
        host.fctCountryCode.verifySignature();
        assertNull(host.fctCountryCode.getCountryCode());
        assertNull(global("wifi_factory_country_code"));
        assertEquals("Q2/998", global("firmware_country_code"));
    }
}
