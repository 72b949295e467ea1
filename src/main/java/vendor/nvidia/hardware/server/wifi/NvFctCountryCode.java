/*
 * Picks the factory Wi-Fi country code, publishes it to global settings and can push it to the
 * native Wi-Fi layer. verifySignature reads a country-code text file and its signature from the
 * directory named by the ro.factory.wifi property. It checks the text with SHA1withRSA against the
 * embedded public key and maps the accepted code to a settings pair through saveCountryCode. A
 * missing file, a caught exception or a failed check falls back to setSKUDefaultCountryCode, which
 * decides from a device-tree node and the ro.factory.wifi.nct property. The result is kept in
 * mCountryCodeNV, so setCountryCodeNV has a code to send only after verifySignature has run.
 */
package vendor.nvidia.hardware.server.wifi;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.android.server.wifi.WifiNative;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class NvFctCountryCode {

    /**
     * Static, so enableVerboseLogging on any instance turns debug logging on or off for all of
     * them.
     */
    private static boolean DBG = false;
    private static final String TAG = "NvFctCountryCode";
    /**
     * setSKUDefaultCountryCode reads this node; if its text, minus newlines and NULs, equals
     * WCC_MAGIC_STRING, the XV default is chosen.
     */
    private static final String WCC_DEVICE_TREE_NODE = "/proc/device-tree/chosen/nvidia,wcc";
    private static final String WCC_MAGIC_STRING = "6359";
    private static final String COUNTRY_CODE_US = "US";
    private static final String COUNTRY_CODE_EU = "EU";
    private static final String COUNTRY_CODE_IN = "IN";
    private static final String COUNTRY_CODE_DEFAULT = "XV";
    /**
     * Each firmware value pairs with the two-letter code above it; saveCountryCode writes it to
     * firmware_country_code, and the EU and IN entries share one value.
     */
    private static final String FIRMWARE_COUNTRY_CODE_US = "Q2/998";
    private static final String FIRMWARE_COUNTRY_CODE_EU = "E0/994";
    private static final String FIRMWARE_COUNTRY_CODE_IN = "E0/994";
    private static final String FIRMWARE_COUNTRY_CODE_DEFAULT = "XV/997";
    /**
     * Appended directly to the ro.factory.wifi property value, so that property names the
     * directory holding both the text and signature files.
     */
    private static final String COUNTRY_CODE_TXT_FILENAME = "/country_code.txt";
    private static final String COUNTRY_CODE_SIG_FILENAME = "/country_code.sig";
    private static final String NULL_CHARACTER = "\0";
    private static final String NEWLINE_CHARACTER = "\n";
    private static final String CARRIAGE_RETURN = "\r";
    private final NvWifiNative mNvWifiNative;

    /**
     * Null until verifySignature has saved a code or cleared it; null or empty makes
     * setCountryCodeNV leave the driver default.
     */
    private String mCountryCodeNV = null;
    private Context mContext = null;

    /**
     * X.509 (DER) encoded RSA public key used to verify the country code signature.
     * Placeholder value.
     */
    private static final byte[] mPubKeyBytes = { 0x00 };

    /**
     * Keeps the context for settings writes and takes the native interface from
     * NvWifiNative.getWlanNativeInterface().
     */
    public NvFctCountryCode(Context context, WifiNative wifiNative, NvWifi nvWifi) {
        mContext = context;
        mNvWifiNative = NvWifiNative.getWlanNativeInterface();
    }

    /**
     * Sizes the buffer with available(), which for a regular file is its length, and fills it with
     * one read; returns null when the file cannot be opened or read, which callers treat as a
     * missing file.
     */
    private byte[] readFile(String filePath) {
        byte[] readBuffer = null;
        FileInputStream reader = null;
        try {
            reader = new FileInputStream(filePath);
            readBuffer = new byte[reader.available()];
            reader.read(readBuffer);
            reader.close();
            Log.e(TAG, filePath + ": " + readBuffer.length);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "readFile: FileNotFoundException.");
            return null;
        } catch (IOException e) {
            Log.e(TAG, "readFile: IOException.");
            return null;
        }
        return readBuffer;
    }

    /**
     * Precedence is a device-tree match first, then ro.factory.wifi.nct equal to "true" for US,
     * otherwise the factory code is cleared.
     */
    private void setSKUDefaultCountryCode() {
        byte[] wccBytes = readFile(WCC_DEVICE_TREE_NODE);
        if (wccBytes != null) {
            try {
                String wcc = new String(wccBytes, "UTF-8");
                if (wcc != null) {
                    // Device-tree string values carry a trailing NUL, so both terminators are
                    // removed before the exact comparison.
                    wcc = wcc.replace(NEWLINE_CHARACTER, "");
                    wcc = wcc.replace(NULL_CHARACTER, "");
                    if (!wcc.isEmpty() && wcc.equals(WCC_MAGIC_STRING)) {
                        Log.e(TAG, "SKU default country code: " + COUNTRY_CODE_DEFAULT);
                        saveCountryCode(COUNTRY_CODE_DEFAULT, FIRMWARE_COUNTRY_CODE_DEFAULT);
                        return;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "setSKUDefaultCountryCode: UnsupportedEncodingException.");
                if (DBG) Log.d(TAG, "Setting default country code");
                saveCountryCode(COUNTRY_CODE_DEFAULT, FIRMWARE_COUNTRY_CODE_DEFAULT);
                return;
            }
        }
        // Reached when the node is missing or does not match; SystemProperties.get returns an
        // empty string for an unset key, so equals gets a non-null receiver.
        if (SystemProperties.get("ro.factory.wifi.nct").equals("true")) {
            Log.e(TAG, "SKU default country code: " + COUNTRY_CODE_US);
            saveCountryCode(COUNTRY_CODE_US, FIRMWARE_COUNTRY_CODE_US);
        } else {
            // Only wifi_factory_country_code is written here; firmware_country_code keeps whatever
            // value it already had.
            Log.e(TAG, "SKU default country code: " + null);
            mCountryCodeNV = null;
            Settings.Global.putString(
                    mContext.getContentResolver(),
                    "wifi_factory_country_code",
                    mCountryCodeNV);
        }
    }

    /**
     * Called to settle the factory code; every path ends in saveCountryCode or
     * setSKUDefaultCountryCode.
     */
    public void verifySignature() {
        try {
            String ccFile = SystemProperties.get("ro.factory.wifi") +
                            COUNTRY_CODE_TXT_FILENAME;
            if (DBG) Log.d(TAG, "ccFile: " + ccFile);

            byte[] ccodeBytes = readFile(ccFile);
            if (ccodeBytes == null) {
                if (DBG) Log.d(TAG, "Wifi countrycode file not found!");
                setSKUDefaultCountryCode();
                return;
            }
            String ccodeString = new String(ccodeBytes, "UTF-8");
            if (ccodeString != null) {
                // Carriage returns are removed before verification, so the signature must cover
                // the text with LF-only line endings; a file saved as "EU\r\n" is checked as
                // "EU\n".
                ccodeString = ccodeString.replace(CARRIAGE_RETURN, "");
                ccodeBytes = ccodeString.getBytes();
            }

            String ccFileSig = SystemProperties.get("ro.factory.wifi") +
                               COUNTRY_CODE_SIG_FILENAME;
            if (DBG) Log.d(TAG, "ccFileSigi: " + ccFileSig);

            byte[] ccodesigBytes = readFile(ccFileSig);
            if (ccodesigBytes == null) {
                if (DBG) Log.d(TAG, "Wifi countrycode signature file not found!");
                setSKUDefaultCountryCode();
                return;
            }

            // The key is rebuilt from mPubKeyBytes on every call.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(mPubKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubkey = keyFactory.generatePublic(spec);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pubkey);
            sig.update(ccodeBytes);
            boolean ccodeVerified = sig.verify(ccodesigBytes);

            // A false result skips this block and reaches the failure log and SKU default below.
            if (ccodeVerified) {
                if (DBG) Log.d(TAG, "Wifi countrycode signature verified");
                if (ccodeString != null) {
                    // The signature covered the text with its newline; only the comparison uses
                    // the trimmed string, so "EU\n" becomes "EU".
                    ccodeString = ccodeString.replace(NEWLINE_CHARACTER, "");
                    ccodeString = ccodeString.replace(CARRIAGE_RETURN, "");
                    ccodeString = ccodeString.replace(NULL_CHARACTER, "");

                    if (COUNTRY_CODE_US.equals(ccodeString)) {
                        if (DBG) Log.d(TAG, "Setting " + COUNTRY_CODE_US + " country code");
                        saveCountryCode(COUNTRY_CODE_US, FIRMWARE_COUNTRY_CODE_US);
                    } else if (COUNTRY_CODE_EU.equals(ccodeString)) {
                        if (DBG) Log.d(TAG, "Setting " + COUNTRY_CODE_EU + " country code");
                        saveCountryCode(COUNTRY_CODE_EU, FIRMWARE_COUNTRY_CODE_EU);
                    } else if (COUNTRY_CODE_IN.equals(ccodeString)) {
                        if (DBG) Log.d(TAG, "Setting " + COUNTRY_CODE_IN + " country code");
                        saveCountryCode(COUNTRY_CODE_IN, FIRMWARE_COUNTRY_CODE_IN);
                    } else {
                        if (DBG) Log.d(TAG, "Setting " + ccodeString + " country code");
                        saveCountryCode(ccodeString, ccodeString);
                    }
                    return;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "verifySignature: NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "verifySignature: Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "verifySignature: Signature exception.");
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "verifySignature: InvalidKeySpecException.");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "verifySignature: UnsupportedEncodingException.");
        }

        // Reached after any caught exception or a failed verification.
        Log.e(TAG, "Wifi countrycode signature verification failed");
        setSKUDefaultCountryCode();
    }

    /**
     * Any positive level enables debug logging; zero or a negative level disables it.
     */
    public void enableVerboseLogging(int verbose) {
        if (verbose > 0) {
            DBG = true;
        } else {
            DBG = false;
        }
    }

    /**
     * If either argument is null, neither mCountryCodeNV nor firmware_country_code changes, but
     * the current mCountryCodeNV is still written to wifi_factory_country_code.
     */
    private void saveCountryCode(String ccode, String firmwareCountryCode) {
        if (ccode != null && firmwareCountryCode != null) {
            mCountryCodeNV = ccode;
            Settings.Global.putString(
                    mContext.getContentResolver(),
                    "firmware_country_code",
                    firmwareCountryCode);
        }
        Settings.Global.putString(
                mContext.getContentResolver(),
                "wifi_factory_country_code",
                mCountryCodeNV);
    }
    /**
     * Returns the last saved code, or null before verifySignature has chosen one.
     */
    public String getCountryCode() {
        if (DBG) Log.d(TAG, "Returning country code " + mCountryCodeNV);
        return mCountryCodeNV;
    }

    /**
     * A null or empty code sends nothing, leaving the driver's own country code in place.
     */
    public void setCountryCodeNV() {
       String fctCC = getCountryCode();
       if (fctCC != null && !fctCC.isEmpty()) {
           setCountryCodeNative(fctCC);
       } else {
           /* expect CC from driver */
           Log.e(TAG, "null - use driver default");
       }
    }

    /**
     * Returns the result of NvWifiNative.setCountryCodeNV after logging it.
     */
    private boolean setCountryCodeNative(String country) {
        if (mNvWifiNative.setCountryCodeNV(country)) {
            Log.d(TAG, "Succeeded to set country code to: " + country);
            return true;
        } else {
            Log.e(TAG, "Failed to set country code to: " + country);
            return false;
        }
    }
}
