/*
 * Decides whether each Wi-Fi scan request may run, using per-app profiles parsed from a text
 * config file into mScanParams, and also relays vendor app properties, tethering helpers and
 * diagnostics for the wifi state machine. NvStartScan calls isScanAllowed, which picks the
 * caller's profile through getScanConfig and isPropertiesMatch, enforces rate, display-off and
 * exponential back-off limits, selects a sysfs scan policy and sets mScanBlocked. The flag stays
 * set until checkAndSetScan or a delayed reset clears it. Split scans hand out one frequency group
 * per scan through getSplitScanFreqList and chain the next request from checkAndSetScan. App
 * properties travel as WifiAppProperty objects over an AsyncChannel and come back through setProp
 * and getProp. Timestamps, flags and the property cache are plain fields written from the
 * receiver, the sensor callback and handler runnables.
 */
package vendor.nvidia.hardware.server.wifi;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.InterfaceConfiguration;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.INetworkManagementService;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.internal.util.AsyncChannel;
import com.android.internal.util.FastPrintWriter;
import com.android.server.wifi.ScanDetailCache;
import com.android.server.wifi.WifiConfigManager;
import com.android.server.wifi.WifiConnectivityManager;
import com.android.server.wifi.WifiStateMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/* NvWifi service class.
 * This class is used to have all NV vendor specific features.
 */
public class NvWifi {

    /**
     * Static and non-final, so enableVerboseLogging switches logging for every instance at once;
     * both start enabled.
     */
    private static boolean DBG = true;
    private static boolean VDBG = true;
    private static final String TAG = "NvWifi";
    /**
     * Read once, at construction. If the file is absent, mScanParams stays empty and isScanAllowed
     * lets every scan through.
     */
    private static final String SCAN_CFG_FILE = "/data/misc/wifi/wifi_scan_config.conf";
    /**
     * Profile key used when the caller's process name has no profile of its own. It is also the
     * fallback when an app profile exists but none of its blocks matches.
     */
    private static final String DEFAULT_APP = "DEFAULT";

    /* Current Scanresults need to be updated */
    private static final int SCAN_RESULTS = 0;
    /**
     * Key prefixes of lines inside a "scan={" block. Each line is trimmed before matching, and the
     * value is whatever follows the prefix.
     */
    private static final String APP_NAME = "app=";
    private static final String SCAN_RATE = "rate=";
    private static final String SCAN_DISPLAY_OFF_RATE = "displayoffrate=";
    /**
     * The value is only tested with contains("SCANNING") and contains("CONNECTED") against
     * isNativeScanning, so other text in it has no effect.
     */
    private static final String STA_STATE = "wpastate=";
    /**
     * Both property forms are "key:value". nvappproperty keys are resolved through getNvProperty
     * and appproperty keys through SystemProperties. A value of ">N" means greater than N, and a
     * trailing "||" chains the line with the next one as an alternative.
     */
    private static final String NV_APP_PROPERTY = "nvappproperty=";
    private static final String SYSTEM_APP_PROPERTY = "appproperty=";
    /**
     * Format "[count:]name rest". For example "3:foo bar" gives a rule used for 3 consecutive
     * allowed scans, named "foo", and "+policy foo bar" is written to the policy sysfs file at
     * parse time.
     */
    private static final String SCAN_POLICY = "scanpolicy=";
    private static final String APP_FOREGROUND = "foreground=";
    private static final String DISPLAY_STATUS = "display=";
    /**
     * The whole trimmed line is stored with every '=' replaced by a space, so "pno=x" becomes "pno
     * x"; setPno writes it verbatim to the policy file.
     */
    private static final String PNO_CONFIG = "pno=";
    private static final String SCAN_EXPONENTIAL = "scanexponential=";
    private static final String MAX_EXPO_TIME = "maxexpotime=";
    /**
     * The four global keys are matched with startsWith on the untrimmed line, so unlike block keys
     * they only take effect when they begin at column zero.
     */
    private static final String DEVICE_NO_MOVEMENT_TIME = "devicenomovementtime=";
    private static final String BLAKE_STATUS = "blakestatus=";
    /**
     * Frequency groups are separated by "--" and each group is a comma list.
     * "splitscan=2412,2437--5180" yields two consecutive scans.
     */
    private static final String SPLIT_SCAN = "splitscan=";
    /**
     * Unlike the other time keys, this value is taken as milliseconds without scaling.
     */
    private static final String SCAN_MAX_BLOCK_TIME = "scanongoingmaxblocktime=";
    /**
     * Receives "+policy ..." definitions while parsing, "policy <name>" selections from
     * isScanAllowed and enablePolicy, and pno lines from setPno.
     */
    private static final String SYSFS_SCAN_POLICY = "/sys/class/net/wlan0/device/histogram/scan";
    private static final String HOSTAPD_DOWNGRADE_AC_ENABLE = "/sys/class/net/wlan0/device/hostapd/downgradevotovi";
    /**
     * Each subdirectory here may hold an iso_abbrev file, whose first two characters
     * isCountryCodeMapped compares with the requested code.
     */
    private static final String NV_COUNTRY_CODE_MAP_DIR = "/proc/device-tree/bcmdhd_wlan/country_code_map";
    private static final String NV_ISO_ABBREV = "iso_abbrev";

    private static final String SYSFS_NET_DIAG = "/sys/class/net/wlan0/device/net_diag";
    private static final String SYSFS_RF_TEST = "/sys/class/net/wlan0/device/rf_test/pm";

    /* Config File to get ssid and psk in case of SOFTAP via wifi card */
    private static final String WPA_SUPPLICANT_CONFIG_FILE = "/data/misc/wifi/wpa_supplicant.conf";

    /**
     * When setAppProperty receives this key with this value, the back-off and the global last-scan
     * time are reset, so the next scan passes every rate check.
     */
    private static final String SETTINGS_SCAN = "settings.uipage";
    private static final String SETTINGS_SCAN_VALUE = "wifiscan";

    /* start tether feature */
    private static final String START_TETHER = "start.tether";
    /**
     * START_TETHER and STOP_TETHER, like NET_DIAG, IPV6_ENABLE and the PM keys below, are
     * setAppProperty keys acted on here. Apart from STOP_TETHER they are never forwarded over the
     * channel.
     */
    private static final String STOP_TETHER = "stop.tether";
    private static final String BLAKE_AGO_STATE = "blake.ago.state";

    /* Get net diag stats */
    private static final String NET_DIAG = "net.diag";

    /* IPV6 Enable/disable */
    private static final String IPV6_ENABLE = "enable.ipv6";

    /* get Softap psk */
    private static final String GET_PSK = "get.psk";

    /* Disable enable Power manager */
    private static final String DISABLE_PM = "pm_disable";
    private static final String ENABLE_PM = "pm_enable";

    /* wifi tcpdump logging through proc file */
    private static final String SYSFS_WIFI_LOGGING="/sys/class/net/wlan0/device/histogram/tcpdump";

    /**
     * readCcodeMap reads exactly this many characters from an iso_abbrev file.
     */
    private static final int COUNTRY_CODE_LEN = 2;

    /* All possible combinations of app/scan properties.
       By default scan for both fore-ground and background app. */
    private static final int ALLOW_APP_FORE_BACK_GROUND = 0;
    /**
     * Values of foreground= and display=. Only 1 restricts anything; any other value, including 0,
     * takes the config-error branch in isPropertiesMatch and leaves that property unmatched.
     */
    private static final int ALLOW_APP_FOREGROUND = 1;
    private static final int ALLOW_SCAN_DISPLAY_ON_OFF = 0;
    private static final int ALLOW_SCAN_DISPLAY_ON = 1;

    private static final int SCAN_EXPONENTIAL_DISABLED = 0;
    private static final int SCAN_EXPONENTIAL_ENABLED = 1;

    /* Allow scan triggered by alarm even in dormant mode */
    public static final int ALARM_SCAN_SOURCE = -2;
    /**
     * Negative pseudo caller ids passed to isScanAllowed instead of a pid. Because they are not
     * positive, no process is looked up for them. Only the alarm source gets its own profile name
     * ("ALARM"); the rest fall to DEFAULT, and only SPLIT_SCAN_SOURCE passes while scans are
     * blocked.
     */
    public static final int SENSOR_SCAN_SOURCE = -20;
    public static final int P2P_SCAN_SOURCE = -21;
    public static final int BLAKE_SCAN_SOURCE = -22;
    public static final int FREQ_BAND_SCAN_SOURCE = -23;
    public static final int ETHER_DISCONNECT_SCAN_SOURCE = -24;
    public static final int SPLIT_SCAN_SOURCE = -25;

    /**
     * Message.what codes start one above this base; getAppProperty and setAppProperty send the GET
     * and SET codes over the AsyncChannel.
     */
    final static int NV_BASE = 131572;
    public static final int CMD_NV_UPDATE_CHANNEL_LIST = NV_BASE + 1;
    public static final int CMD_NV_SET_APP_PROP  = NV_BASE + 2;
    public static final int CMD_NV_GET_APP_PROP  = NV_BASE + 3;
    public static final int CMD_NV_SET_NV_WIFI   = NV_BASE + 4;

    private final Context mContext;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SensorEventListener mAccListener;
    private static final String SERVER_ADDRESS = "192.168.48.1";
    /**
     * This is a property key, not a value: getNvProperty looks it up, and isBlakeConnected parses
     * the result as a count. A blakestatus= line in the config replaces it.
     */
    private String mBlakeStatus = "blake.conn.count";
    private String mInterfaceName;
    /**
     * Scan config of the last rule written to sysfs, so the same policy is not rewritten on every
     * allowed scan. flushScanMonitor and enablePolicy clear it to force the next rule to be
     * written again.
     */
    private String mLastScanCfg = null;
    /**
     * The sum of absolute linear-acceleration components must exceed this value (m/s²) for the
     * device to count as moving.
     */
    private static final float MOVEMENT_DETECTION_ACCELERATION_THRESHOLD = 4f;
    /**
     * Low-pass weight for the gravity estimate: each new sample contributes 20% and the previous
     * estimate 80%.
     */
    private static final float ALPHA = 0.8f;
    /**
     * All zeros marks an unseeded estimate; the first sensor event copies its values in directly.
     */
    private final float[] mGravity = new float[] {0.0f, 0.0f, 0.0f};
    private final long mDelayMs = 1000;

    /**
     * Wall-clock time of the last allowed scan from any app. Zero means none since the last reset,
     * and every rate check then passes.
     */
    private long mLastScanAttempt = 0;
    /**
     * Time of the last detected movement, listener registration or back-off reset. The device
     * counts as still once mDeviceNoMovementTime has passed since this; it is zeroed at
     * screen-off.
     */
    private long mSensorMovementTime = 0;

    /* No movement for 30sec so Device is in Steady State*/
    public int mDeviceNoMovementTime = 30000;

    /* Wifi Scan Exponential Backoff values */
    public int mScanExpoRate = 0;
    /**
     * mScanExpoRate is the base interval, copied from a profile's scan rate at parse time.
     * mCurrentExpoScanRate doubles after each allowed scan while the device is still, and is
     * capped at mMaxExpoTime (all in milliseconds).
     */
    public int mCurrentExpoScanRate = 0;
    public int mMaxExpoTime = 0;
    /**
     * Index of the next frequency group to hand out from mSplitFreqList.
     */
    public int mSplitScanIndexCnt = 0;
    /**
     * Milliseconds after an allowed scan at which runnableResetBlockScan clears mScanBlocked if
     * checkAndSetScan has not already done so.
     */
    public int mMaxScanBLockTime = 15000;

    private int mHotSpotRunnableTime = 5000;
    private int mHotspotStartTetherRunnableTime = 100;

    /* Current Scan results need to updated, no need of scan */
    private boolean mCachedScanResultsEnabled = false;

    /**
     * mSensorActivated turns true on the first accelerometer event, and back-off only applies
     * after that. mActivateSensor is set when any profile enables exponential scanning and decides
     * whether the listener is registered at all.
     */
    private boolean mSensorActivated = false;
    private boolean mActivateSensor = false;
    /**
     * Set when back-off refused a scan, so the next detected movement issues one immediate scan to
     * make up for it.
     */
    private boolean mExpoScanEnabled = false;
    /**
     * Kept in step by handleScreenStateChanged. On battery it selects between the screen-on rate
     * and the display-off rate.
     */
    private boolean mScreenOn = false;

    /* Pno scan rate in DisplayOFF */
    public int mPnoScanRate = 300000;

    /**
     * Assumed true until a battery-changed broadcast reports a battery. From then on
     * isPowerConnected follows the plug state instead.
     */
    private boolean mIsAcPoweredDevice = true;
    private boolean mIsPowerConnected = true;
    /**
     * Starts true, so the first connectivity check without Ethernet records a change to "wlan".
     */
    private boolean mIsEthernetConnected = true;

    public boolean mUpdateTsf = false;
    public boolean mSplitScanEnabled = false;
    /**
     * Set when a scan is allowed. While true, isScanAllowed refuses every caller except the
     * split-scan continuation.
     */
    public boolean mScanBlocked = false; /* tells if scan have to bloabled or not */
    private boolean mIsStartTether = false;

    /**
     * Points at the chosen profile's own list, not a copy; getSplitScanFreqList indexes into it.
     */
    public List<String> mSplitFreqList = new ArrayList<String>();
    private WifiP2pManager mWifiP2pManager = null;
    private WifiP2pManager.Channel mWifiP2pChannel = null;
    private final Handler mHandler = new Handler();
    private INetworkManagementService mNwService;

    /* iBeta Users */
    private static final Uri IBETA_PERMISSIONS_URI = Uri.parse("content://com.nvidia.ibeta/permissions");
    private static final String[] OTA_LEVEL_PROJECTION = { "ota_level" };
    private static final int OTA_LEVEL_INDEX = 0;
    private static final int DEFAULT_OTA_LEVEL = 0;
    private static final int IBETA_THRESHOLD = 3;
    private NvWifiMonitor mNvWifiMonitor;

    /*Scan Config parsed */
    private HashMap<String, List<WifiScanConfiguration>> mScanParams =
                 new HashMap<String, List<WifiScanConfiguration>>();

    // This map stores the current supplicant state variables of NV specific properties.
    public HashMap<String, String> mNvAppPropety = new HashMap<String, String>();
    /**
     * Updated from every P2P connection-change broadcast. isBlakeConnected and the
     * frequency-conflict check read it.
     */
    private WifiP2pGroup mP2pGroup;
    private WifiConfigManager mWifiConfigManager;
    private NvWifiNative mNvWifiNative;
    private NvWifiNative mP2pWifiNative;
    /**
     * Static, so every instance shares the state machine passed to the most recently constructed
     * one.
     */
    private static WifiStateMachine mWifiStateMachine = null;
    private WifiConnectivityManager mWifiConnectivityManager;
    /**
     * Compared with the first eight characters (three colon-separated octets) of a MAC address in
     * checkDefaultMac.
     */
    private String mdefaultMacVndr = "00:90:4c";

    /**
     * One scanpolicy= entry of a profile. mRate is how many consecutive selections it stays
     * current (0 means once), mCurrentRate counts them, and mScanCfg, the full "+policy ..." text,
     * identifies the rule when detecting a change.
     */
    public class WifiScanRule {

        public String mPolicyName = null;
        public int mRate = 0;
        public int mCurrentRate = 0;
        public boolean mRuleDone = false;
        public String mScanCfg = null;
    }

    /**
     * One "scan={...}" block. A single instance is shared by every app= name listed in that block.
     */
    public class WifiScanConfiguration {
        /**
         * Seeded with 0 for each app name of the block and updated on allowed scans. It is only
         * logged; the rate checks compare against the global mLastScanAttempt.
         */
        public HashMap<String, Long> mLastScanAttempt = new HashMap<String, Long>();
        /**
         * Milliseconds when positive, and a negative value means the app may not scan. Zero
         * imposes no interval, because now minus the last attempt is never below zero.
         */
        public int mScanRate = 0;
        /**
         * Display-off interval in milliseconds. Its default applies until a displayoffrate= line,
         * in seconds, replaces it.
         */
        public int mScanDisplayOffRate = 300000;
        public String mStaState;
        public List<String> mProperties = new ArrayList<String>();
        /**
         * Set by isPropertiesMatch on a foreground or display mismatch. It stays set until
         * isScanAllowed next receives this profile, which then refuses that one scan and clears
         * the flag.
         */
        public boolean mblockScan = false;
        public boolean mExponential = false;
        public String mPno = null;
        public boolean mSplitScan = false;
        public List<String> mSplitFreqList = new ArrayList<String>();
        public List<WifiScanRule> mScanRule = new ArrayList<WifiScanRule>();
    }

    /**
     * The config is parsed before the sensor setup below because parsing decides mActivateSensor,
     * which controls whether the accelerometer listener is registered here.
     */
    public NvWifi(Context context, String wlanInterface, WifiStateMachine wsm,
            WifiConfigManager wifiConfigManager,
            WifiConnectivityManager connMan) {

        if (DBG)
            Log.d(TAG, "NvWifi Start");
        mContext = context;
        mInterfaceName = wlanInterface;
        mWifiStateMachine = wsm;
        mWifiConfigManager = wifiConfigManager;
        mWifiConnectivityManager = connMan;

        // With no config file, mScanParams stays empty and all later scan gating is skipped.
        if (isScanConfigFileExist()) {
            readScanVariablesFromConfigFile();

            if (DBG) {
                Set<String> appNames = mScanParams.keySet();
                for (String appName : appNames) {

                    Log.d(TAG, appName);
                    List<WifiScanConfiguration> listScanConfig = mScanParams.get(appName);
                    WifiScanConfiguration scanConfig;
                    Iterator scanConfigIterator = listScanConfig.iterator();

                    while (scanConfigIterator.hasNext()) {
                        scanConfig  = (WifiScanConfiguration) scanConfigIterator.next();

                        if (DBG)
                            Log.d(TAG, "Sta State " + scanConfig.mStaState);

                        for (String property : scanConfig.mProperties) {

                            if (DBG)
                                Log.d(TAG, property);

                        }
                    }
                }
            }
        }
        // Native handles are fetched after parsing; the policy lines already written during
        // parsing go straight to sysfs and do not need them.
        mNvWifiNative =  NvWifiNative.getWlanNativeInterface();
        mNvWifiMonitor = NvWifiMonitor.getInstance(mContext, NvWifi.this);

        mSensorManager = (SensorManager) mContext.getSystemService(mContext.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Movement detector: it keeps a smoothed gravity vector and treats a large enough
        // deviation from it as movement, which restarts exponential back-off.
        mAccListener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent event) {

                float[] linearAcceleration = new float[] {0.0f, 0.0f, 0.0f};

                mSensorActivated = true;
                // Only the x and z components are tested to decide whether the estimate is still
                // unseeded.
                if ((mGravity[0] == 0.0f) && (mGravity[2] == 0.0f)) {
                    mGravity[0] = event.values[0];
                    mGravity[1] = event.values[1];
                    mGravity[2] = event.values[2];
                } else {
                    // Worked example: with gravity x at 9.8 and a sample of 10, the new estimate
                    // is 0.8*9.8 + 0.2*10 = 9.84.
                    mGravity[0] = ALPHA * mGravity[0] + (1 - ALPHA) * event.values[0];
                    mGravity[1] = ALPHA * mGravity[1] + (1 - ALPHA) * event.values[1];
                    mGravity[2] = ALPHA * mGravity[2] + (1 - ALPHA) * event.values[2];
                }

                // Linear acceleration is the sample minus the estimated gravity. A shake giving x
                // = 14 against an estimate of 9.84 yields 4.16, which alone exceeds the threshold.
                linearAcceleration[0] = event.values[0] - mGravity[0];
                linearAcceleration[1] = event.values[1] - mGravity[1];
                linearAcceleration[2] = event.values[2] - mGravity[2];

                float totalAcceleration = Math.abs(linearAcceleration[0]) +
                                          Math.abs(linearAcceleration[1]) +
                                          Math.abs(linearAcceleration[2]);

                if (totalAcceleration > MOVEMENT_DETECTION_ACCELERATION_THRESHOLD) {
                    if (DBG)
                        Log.d(TAG, "Accelerometer onMovementDetected!!");
                    // Any movement restarts the stillness clock and the back-off interval, so
                    // exponential limits apply only after a new full still period.
                    resetExponentialBackOff();
                    // If back-off refused a scan earlier, one scan is requested now.
                    // SENSOR_SCAN_SOURCE reaches isScanAllowed as a pseudo caller and so uses the
                    // DEFAULT profile.
                    if (mExpoScanEnabled) {
                        mExpoScanEnabled = false;
                        mWifiStateMachine.startScan(SENSOR_SCAN_SOURCE, 0, null, null);
                    }
                }
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        // Registration happens here only when a profile enabled exponential scanning.
        // handleScreenStateChanged later registers and unregisters the listener as the screen
        // turns on and off.
        if (mAccelerometer == null) {
            Log.d(TAG, "Accelerometer not registered!!");
        } else if (mActivateSensor) {
            Log.d(TAG, "Register Accelerometer Listener");
            mSensorManager.registerListener(mAccListener, mAccelerometer,
                                            SensorManager.SENSOR_DELAY_NORMAL);
            mSensorMovementTime = System.currentTimeMillis();
        }

        //Register to Ethernet and p2P connection state changes to enable/disable hotspot tethering.
        IBinder b = ServiceManager.getService(Context.WIFI_P2P_SERVICE);
        mP2pWifiNative =  NvWifiNative.getP2pNativeInterface();
        b = ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE);
        mNwService = INetworkManagementService.Stub.asInterface(b);

        // mReceiver is a field initializer, so it already exists when the constructor body reaches
        // this registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                if (DBG)
                    Log.d(TAG, "ACTION_POWER_CONNECTED");
                mIsPowerConnected = true;
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                if (DBG)
                    Log.d(TAG, "ACTION_POWER_DISCONNECTED");
                // Back-off is reset on unplug so that exponential limits on battery begin only
                // after a full no-movement period.
                mIsPowerConnected = false;
                // No Movement flags to be reset before starting pno scan.
                resetExponentialBackOff();

            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing EXTRA_PRESENT counts as a battery being present. Once any such
                // broadcast arrives, mIsAcPoweredDevice is false for good, since nothing here sets
                // it back to true.
                if (intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true)) {
                    mIsAcPoweredDevice = false;
                    int plugtype = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                    if (plugtype == 0) {
                        if (DBG) Log.d(TAG, "Plug type Disconnected");
                        mIsPowerConnected = false;
                    } else {
                        if (DBG) Log.d(TAG, "Plug type Connected");
                        mIsPowerConnected = true;
                    }
                }
                if (DBG) Log.d(TAG, "mIsAcPoweredDevice " + mIsAcPoweredDevice);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                handleConnectivityStateChange();
            }

            else if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                // Stored on every P2P change, whatever the hotspot setting, because
                // isBlakeConnected and checkAndHandleIfFreqConflict depend on it.
                mP2pGroup = (WifiP2pGroup)intent.getParcelableExtra(
                                  WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                if (isHotspotEnable()) {
                    if (DBG)
                        Log.d(TAG, "Hotspot: WIFI_P2P_CONNECTION_CHANGED_ACTION");

                    NetworkInfo networkInfo = (NetworkInfo) intent
                            .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null) {
                        if (networkInfo.isConnected()) {
                            if (isEtherConnected() && (mIsStartTether)) {
                                mIsStartTether = false;
                                if (DBG)
                                    Log.d(TAG, "Hotspot: runnableStartTether");
                                mWifiStateMachine.getHandler().postDelayed(
                                                  runnableStartTether,
                                                  mHotspotStartTetherRunnableTime);
                            }
                        }
                    }
                }
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                handleWifiEnableState(intent);
            }
        }
    };

    /**
     * Returns the first two characters of the file, or null if it cannot be opened or read. A file
     * shorter than two characters leaves NUL padding in the buffer, so the result matches no
     * ordinary code.
     */
    private String readCcodeMap(File file) {
        String line = null;
        BufferedReader reader = null;
        char[] charBuf = new char[COUNTRY_CODE_LEN];
        try {
            reader = new BufferedReader(new FileReader(file.getAbsolutePath()));
            reader.read(charBuf, 0, COUNTRY_CODE_LEN);
            line = new String(charBuf);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open " + file.getAbsolutePath() + ", " + e);
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + file.getAbsolutePath()   + ", " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Just ignore as we cannot do anything about this
            }
        }
        return line;
    }

    /**
     * Returns true at the first subdirectory whose iso_abbrev file starts with exactly isoCode
     * (the comparison is case-sensitive). It returns false when the directory is missing or
     * unlistable, when nothing matches, or on a SecurityException.
     */
    public boolean isCountryCodeMapped(String isoCode) {
        File ccodeMapDir = null;
        File []ccodeMapDirListings = null;

        ccodeMapDir = new File(NV_COUNTRY_CODE_MAP_DIR);
        try {
            if ((ccodeMapDir == null) || (!ccodeMapDir.exists())) {
                    Log.e(TAG, NV_COUNTRY_CODE_MAP_DIR + " dir not found");
                    return false;
            }
            ccodeMapDirListings = ccodeMapDir.listFiles();
            if (ccodeMapDirListings == null) {
                    Log.e(TAG, NV_COUNTRY_CODE_MAP_DIR + " dir empty");
                    return false;
            }

        // Only subdirectories are searched, one level deep; plain files directly in the map
        // directory are ignored.
        for (File ccodeMapListing : ccodeMapDirListings) {
            if (ccodeMapListing.isDirectory()) { // Get listing of country_code_map dir contents
                File []ccodeMapContents = ccodeMapListing.listFiles();
                for (File ccodeMapContent : ccodeMapContents) {
                    if (NV_ISO_ABBREV.equals(ccodeMapContent.getName())) {
                        String line = readCcodeMap(ccodeMapContent);
                        if (isoCode.equals(line)) {
                            if (DBG)
                                Log.d(TAG, "isCountryCodeMapped: " + isoCode +"True");
                            return true;
                        }
                    }
                }
            }
        }
        } catch (SecurityException e) {
            if (DBG)
                Log.d(TAG, "isCountryCodeMapped: SecurityException");

        }
        if (DBG)
            Log.d(TAG, "isCountryCodeMapped: " + isoCode +"False");
        return false;
    }

    private boolean isScanConfigFileExist() {

        File configfile = new File(SCAN_CFG_FILE);
        if (configfile.exists()) {
            if (DBG)
                Log.d(TAG, "SCAN CONFIG FILE exists " + SCAN_CFG_FILE);
            return true;
        } else
            Log.d(TAG, "SCAN CONFIG FILE doesnt exist");

        return false;
    }

    /**
     * Restores the base interval and restarts the stillness clock, so doubling starts again from
     * the profile rate after a new still period.
     */
    public void resetExponentialBackOff() {
        if (DBG)
            Log.d(TAG, "resetExponentialBackOff");
        mCurrentExpoScanRate = mScanExpoRate;
        mSensorMovementTime = System.currentTimeMillis();
    }

    /**
     * Builds mScanParams from the config file line by line. Block keys apply only between "scan={"
     * and "}", while the global keys are read anywhere. I/O errors are logged and leave whatever
     * was parsed so far in place.
     */
    public void readScanVariablesFromConfigFile() {

        BufferedReader reader = null;
        if (DBG)
            Log.d(TAG, "readScanVariablesFromConfigFile");

        try {
            reader = new BufferedReader(new FileReader(SCAN_CFG_FILE));

            boolean found = false;
            WifiScanConfiguration scanConfig = null;
            List<WifiScanConfiguration> listScanConfig = null;
            List<String> appNames = null;
            String line = reader.readLine();
            while (line != null) {
                // A block opener must be exactly "scan={", optionally indented. Each opener starts
                // a fresh config and a fresh list of app names.
                if (line.matches("[ \\t]*scan=\\{")) {
                    found = true;
                    //Create New nodes in each iteration
                    appNames = new ArrayList<String>();
                    scanConfig = new WifiScanConfiguration();
                } else if (line.matches("[ \\t]*\\}")) {
                    if (scanConfig != null) {
                        found = false;
                        // The same config object is appended under every app name of the block. A
                        // block without app= lines is parsed but reaches no key.
                        for (String appName : appNames) {
                            if (mScanParams.containsKey(appName))
                                listScanConfig = (mScanParams.get(appName));
                            else
                                listScanConfig = new ArrayList<WifiScanConfiguration> ();

                            // Lists grow in file order, so getScanConfig tries a name's earlier
                            // blocks first.
                            scanConfig.mLastScanAttempt.put(appName, Long.valueOf(0));
                            listScanConfig.add(scanConfig);
                            mScanParams.put(appName, listScanConfig);
                        }
                        scanConfig = null;
                        appNames = null;
                    }
                } else if (line.startsWith(DEVICE_NO_MOVEMENT_TIME)) {
                    // Seconds are converted to milliseconds. A parse failure yields 0, which makes
                    // the device count as still as soon as the sensor has reported once.
                    String trimmedLine = line.trim();
                    int time = 0;

                    try {
                    time = Integer.parseInt(trimmedLine.substring(
                                (DEVICE_NO_MOVEMENT_TIME).length()));
                    } catch (Exception e) {
                        Log.e(TAG, "Device no movement Parse Error");
                    }
                    mDeviceNoMovementTime = time * 1000;
                } else if (line.startsWith(MAX_EXPO_TIME)) {
                    String trimmedLine = line.trim();
                    int time = 0;

                    try {
                        time = Integer.parseInt(trimmedLine.substring(((MAX_EXPO_TIME).length())));
                    } catch (Exception e) {
                        Log.e(TAG, "Max Expo Parse Error");
                    }
                    // "maxexpotime=120" gives a 120000 ms cap. A parse failure gives 0, which pins
                    // the back-off interval at zero after the first still scan.
                    mMaxExpoTime = time * 1000;
                 } else if (line.startsWith(BLAKE_STATUS)) {
                    String trimmedLine = line.trim();
                    // Replaces the property key that isBlakeConnected and setAppProperty check.
                    mBlakeStatus = trimmedLine.substring((BLAKE_STATUS).length());
                    Log.d(TAG, "Blake status " + mBlakeStatus);
                } else if (line.startsWith(SCAN_MAX_BLOCK_TIME)) {
                    try {
                        String trimmedLine = line.trim();
                        mMaxScanBLockTime = Integer.parseInt(trimmedLine.substring(SCAN_MAX_BLOCK_TIME.length()));
                    } catch (Exception e) {
                        Log.e(TAG, "scan block time Parse Error");
                    }
                 }
                // Global keys that appear inside a block also reach this branch, but they match no
                // block prefix, so they are counted only once.
                if (found) {
                    String trimmedLine = line.trim();
                    // Several app= lines in one block share that block's settings.
                    if (trimmedLine.startsWith(APP_NAME) && (scanConfig != null)) {
                        appNames.add(trimmedLine.substring((APP_NAME).length()));
                        Log.d(TAG,"APP Name " + trimmedLine.substring((APP_NAME).length()));
                    } else if (trimmedLine.startsWith(SCAN_RATE) && (scanConfig != null)) {
                        int rate = 0;

                        try {
                        rate = Integer.parseInt(trimmedLine.substring((SCAN_RATE).length()));
                        } catch (Exception e) {
                            Log.e(TAG, "Scan Rate Parse Error");
                        }
                        // Worked numbers: rate=10 gives 10000 ms, rate=-1 stays -1 and blocks
                        // scans, and rate=0 or an unparsable value gives 0, meaning no interval.
                        if (rate > 0)  // rate greater zero means apps are allowed to perform scans with interval specified
                            scanConfig.mScanRate = rate * 1000;
                        else // rate smaller than zero means apps are NOT allowed to perform scans
                            scanConfig.mScanRate = rate;
                    } else if (trimmedLine.startsWith(SCAN_DISPLAY_OFF_RATE) && (scanConfig != null)) {
                        int displayOffRate = 0;

                        try {
                        displayOffRate = Integer.parseInt(
                                trimmedLine.substring((SCAN_DISPLAY_OFF_RATE).length()));
                        } catch (Exception e) {
                            Log.e(TAG, "Scan display Rate Parse Error");
                        }
                        // Seconds to milliseconds. An unparsable value gives 0, which lifts the
                        // battery rate limit while the screen is on.
                        scanConfig.mScanDisplayOffRate = displayOffRate * 1000;
                    } else if (trimmedLine.startsWith(STA_STATE) && (scanConfig != null)) {

                        // Stored raw and later tested only by substring.
                        scanConfig.mStaState = trimmedLine.substring((STA_STATE).length());
                    } else  if (trimmedLine.startsWith(NV_APP_PROPERTY) && (scanConfig != null)) {

                        // Property lines are kept whole, prefix included, and in file order,
                        // because "||" chaining in isPropertiesMatch depends on which line follows
                        // which.
                        scanConfig.mProperties.add(trimmedLine);
                    } else  if (trimmedLine.startsWith(SYSTEM_APP_PROPERTY) && (scanConfig != null)) {

                        scanConfig.mProperties.add(trimmedLine);
                    } else if (trimmedLine.startsWith(APP_FOREGROUND) && (scanConfig != null)) {

                        scanConfig.mProperties.add(trimmedLine);
                    } else if (trimmedLine.startsWith(DISPLAY_STATUS) && (scanConfig != null)) {

                        scanConfig.mProperties.add(trimmedLine);
                    } else if (trimmedLine.startsWith(SCAN_POLICY) && (scanConfig != null)) {
                        // Worked example: "scanpolicy=3:foo bar" gives mRate 3 and policy name
                        // "foo", and writes "+policy foo bar" now. The count is parsed without a
                        // local try block, so a non-numeric count leaves this method as a
                        // NumberFormatException.
                        String scanPolicy = trimmedLine.substring((SCAN_POLICY).length());
                        WifiScanRule scanRule = new WifiScanRule();
                        if (scanPolicy.contains(":")) {
                            String[] retRate = scanPolicy.split(":");
                            scanRule.mRate = Integer.parseInt(retRate[0]);
                            scanPolicy = retRate[1];
                        }

                        if (scanPolicy != null) {
                            // A policy without a space after its name creates no rule and writes
                            // nothing.
                            if (scanPolicy.contains(" ")) {
                                String[] retVal = scanPolicy.split("\\s+");
                                scanConfig.mScanRule.add(scanRule);
                                scanRule.mPolicyName = retVal[0];
                                scanRule.mScanCfg = "+policy ";
                                scanRule.mScanCfg= scanRule.mScanCfg.concat(scanPolicy);
                                writeToScanSysFs(scanRule.mScanCfg, SYSFS_SCAN_POLICY);
                            }
                        }
                    } else if (trimmedLine.startsWith(SCAN_EXPONENTIAL) && (scanConfig != null)) {

                        String scanExponential = trimmedLine.substring((SCAN_EXPONENTIAL).length());
                        if (scanExponential != null) {
                            int se = 0;

                            try {
                                se = Integer.parseInt(scanExponential);
                            } catch (Exception e) {
                                Log.e(TAG, "Scan Exponential Parse Error");
                            }

                            // The base back-off interval is copied from mScanRate as parsed so
                            // far, so scanrate= must come before scanexponential= in the block. A
                            // later exponential block replaces the base for all profiles.
                            if (se == SCAN_EXPONENTIAL_ENABLED) {

                                scanConfig.mExponential = true;
                                mActivateSensor = true;

                                if (DBG)
                                    Log.d(TAG, "Exponential Scan Enabled");
                                /* Last scan attempt will be updated with app scan config later.
                                 * and this value will be set
                                 * when raw data of sensor moved.
                                 * Because of this current expo scan rate
                                 * update is done here
                                 */
                                mScanExpoRate = scanConfig.mScanRate;
                                mCurrentExpoScanRate = mScanExpoRate;
                            } else {
                                scanConfig.mExponential = false;
                            }
                        }
                    } else if (trimmedLine.startsWith(PNO_CONFIG) && (scanConfig != null)) {
                        // Every '=' is replaced, not just the first.
                        scanConfig.mPno = trimmedLine.replaceAll("=", " ");
                    } else if (trimmedLine.startsWith(SPLIT_SCAN) && (scanConfig != null)) {
                        // The presence of the key turns split scanning on; the group list may
                        // still be empty or malformed.
                        scanConfig.mSplitScan = true;
                        String freqLists = trimmedLine.substring((SPLIT_SCAN).length());
                        for(String freqList : freqLists.split("--")) {
                            scanConfig.mSplitFreqList.add(freqList);
                        }
                    }
                }
                line = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not open " + SCAN_CFG_FILE + ", " + e);
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + SCAN_CFG_FILE  + ", " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // Just ignore as we cannot do anything about this
            }
        }
    }

    //This function checks all properties like app properties/AC set etc
    private boolean isPropertiesMatch(WifiScanConfiguration scanConfig, int pid,
                                      ActivityManager.RunningAppProcessInfo appInfo) {

        // Checks every property line of a profile. Lines are ANDed, except that a line containing
        // "||" is ORed with the line after it. A profile with no property lines never matches,
        // because found stays false.
        boolean found = false;
        boolean fgMismatch = false, displayMismatch = false;
        String property = null;

        // Worked example: for ["nvappproperty=x:1 ||", "nvappproperty=y:2"] with x=1, the first
        // line matches and y is skipped. With x=0 the "||" lets y decide.
        Iterator propertyIterator  = scanConfig.mProperties.iterator();
        while(propertyIterator.hasNext()) {
            property = (String) propertyIterator.next();
            found = false;
            // The split on ':' keeps only the first two pieces, so "key:value" values cannot
            // contain another colon.
            if (property != null && property.startsWith(NV_APP_PROPERTY)) {
                String nvAppProperty =  property.substring((NV_APP_PROPERTY).length());
                if (nvAppProperty != null) {
                    if (nvAppProperty.contains(":")) {
                        String[] config = nvAppProperty.split(":");
                        if (config[0] != null && config[1] != null) {
                            //FindproperityFrom apps and matches value
                            String currentVal = getNvProperty(config[0]);
                            if (DBG)
                                Log.d(TAG,"nvAppProperty = " + config[0] +
                                           " config app value "  + config[1] +
                                           " Current app value " + currentVal);
                            if (currentVal != null) {
                                String configVal = config[1];
                                // In "1 ||" the first whitespace-separated token "1" is the value
                                // actually compared.
                                if (config[1].contains("||")) {
                                    String []sSplit = config[1].split("\\s+");
                                    if (sSplit[0] != null)
                                        configVal = sSplit[0].trim();
                                       else
                                        configVal = null;

                                }
                                if (configVal != null) {
                                    // ">3" splits into "" and "3", so the current value must parse
                                    // as an integer greater than 3. A parse failure only logs and
                                    // leaves the line unmatched.
                                    if(configVal.contains(">")) {
                                        String []sSplit = configVal.split(">");
                                        try {
                                            if (sSplit != null) {
                                                int l = Integer.parseInt(sSplit[1]);
                                                int j = Integer.parseInt(currentVal);
                                                if (j > l)
                                                    found = true;
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "Integer Parse Error");
                                        }
                                    } else if (currentVal.equals(configVal)) {
                                        found = true;
                                    }
                                }
                            }
                        }
                    } else {
                        if (DBG)
                            Log.d(TAG, "nvAppProperty is empty " + nvAppProperty);
                    }
                }
            } else if (property != null && property.startsWith(SYSTEM_APP_PROPERTY)) {
                String appProperty =  property.substring((SYSTEM_APP_PROPERTY).length());
                if (appProperty != null) {
                    if (appProperty.contains(":")) {
                        String[] config = appProperty.split(":");
                        if (config[0] != null && config[1] != null) {
                            //FindproperityFrom apps and matches value
                            String currentVal = SystemProperties.get(config[0]);
                            if (DBG)
                                Log.d(TAG,"appproperty = " + config[0] +
                                           " config app value "  + config[1] +
                                           " Current app value " + currentVal);
                            // System properties are compared as exact strings; there is no ">"
                            // form on this path.
                            if (currentVal != null && currentVal.equals(config[1])) {
                                found = true;
                            }
                        }
                    }
                }
            } else if (property != null  && property.startsWith(APP_FOREGROUND)) {
                String fg =  property.substring((APP_FOREGROUND).length());
                if (fg != null) {
                    int configForeground = ALLOW_APP_FORE_BACK_GROUND;

                    try {
                        configForeground = Integer.parseInt(fg);
                    } catch (Exception e) {
                        Log.e(TAG, "Foreground Integer Parse Error");
                    }

                    // Foreground can only be confirmed for a real pid. For pseudo sources, the
                    // DEFAULT retry with -1 and setPno's pid 0, it is neither matched nor a
                    // mismatch, so the profile fails unless the line is chained.
                    if (configForeground == ALLOW_APP_FOREGROUND) {
                        //Is App is Foreground?
                        if (pid > 0) {

                            // check if app is running in foreground
                            if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                if (DBG)
                                    Log.d(TAG, "ForeGround APP");
                                found = true;
                            } else {
                                fgMismatch = true;
                            }
                        }
                    } else {
                        // Any value other than 1 lands here, and the property counts as unmatched.
                        Log.d(TAG, "Foreground config error");
                    }
                }
            } else if (property != null && property.startsWith(DISPLAY_STATUS)) {
                String display =  property.substring((DISPLAY_STATUS).length());
                if (display != null) {
                    int configDisplay = ALLOW_SCAN_DISPLAY_ON_OFF;

                    try {
                        configDisplay = Integer.parseInt(display);
                    } catch (Exception e) {
                        Log.e(TAG, "Display Integer Parse Error");
                    }

                    // A display that is dozing still counts as on, because isDisplayON only
                    // rejects STATE_OFF.
                    if (configDisplay == ALLOW_SCAN_DISPLAY_ON) {
                        if (isDisplayON()) {
                            if (DBG)
                                Log.d(TAG, "current state display is ON ");
                            found = true;
                        } else {
                            displayMismatch = true;
                            if (DBG)
                                Log.d(TAG, "current state display is OFF ");
                        }
                    } else {
                        Log.d(TAG, "Display config error");
                    }
                }
            }

            // A mismatch does not stop the loop early. The mismatch flags persist, so later
            // unmatched lines do not return, and the method fails at the end with mblockScan set.
            if (found || fgMismatch || displayMismatch || (property.contains("||"))) {
                if (found) {
                    // After a match, the remaining alternatives of the same "||" chain are
                    // consumed. The loop stops after the first consumed line that has no "||",
                    // which closes the chain.
                    while (propertyIterator.hasNext() && property != null &&
                            (property.contains("||"))) {
                        property = (String) propertyIterator.next();
                    }
                }
            } else {
                return false;
            }
        }
        // A mismatch outranks any match: the profile is refused here and marked so that
        // isScanAllowed blocks its next use.
        if (fgMismatch || displayMismatch ) {
            scanConfig.mblockScan = true;
            return false;
        } else if (found) {
            return true;
        }

        return false;
    }

    /**
     * Lets apps waiting on a refused scan read the existing results by announcing
     * SCAN_RESULTS_AVAILABLE without any new scan.
     */
    private void sendStoredScanResultsAvailableBroadcast() {

        if (DBG)
            Log.d(TAG, "sendStoredScanResultsAvailableBroadcast");

        Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);

        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        mUpdateTsf = true;
    }

    /**
     * Posted one second after each refusal. If a scan is allowed in the meantime, the flag is
     * cleared and the runnable does nothing. When several are queued, only the first to run
     * broadcasts.
     */
    Runnable runnableCachedScanResults = new Runnable() {
        public void run() {

            if (mCachedScanResultsEnabled) {
                sendStoredScanResultsAvailableBroadcast();
                mCachedScanResultsEnabled = false;
            }
        }
    };

    /**
     * Timeout path for mScanBlocked, used if no completion arrives through checkAndSetScan. It
     * also ends any split-scan sequence.
     */
    Runnable runnableResetBlockScan = new Runnable() {
         public void run() {
              mSplitScanEnabled = false;
              mScanBlocked = false;
              if (DBG)
                  Log.d(TAG, "Reset Scan blocked");
         }
    };

    /**
     * True when the supplicant reports anything other than the association, handshake or completed
     * states, a null status included. getScanConfig, setPno and getCurrentDefaultScanProfile use
     * it to choose between SCANNING and CONNECTED profiles.
     */
    public boolean isNativeScanning() {

        boolean isScan = true;

        String val = mNvWifiNative.status(true);

        if (val != null && (val.contains("wpa_state=ASSOCIATING") || val.contains("wpa_state=ASSOCIATED") || val.contains("wpa_state=FOUR_WAY_HANDSHAKE")
            || val.contains("wpa_state=GROUP_KEY_HANDSHAKE") || val.contains("wpa_state=GROUP_HANDSHAKE") || val.contains("wpa_state=COMPLETED"))) {
            isScan = false;
            if (VDBG)
                Log.d(TAG, "State is connected");
        } else {
            isScan = true;
            if (VDBG)
                Log.d(TAG, "State is scanning");
        }
        return isScan;
    }

    /**
     * Reads the local cache first and asks the native layer on a miss. A null native answer is
     * stored as null, so the next call asks again.
     */
    public String getNvProperty(String Key) {
            String nvValue = null;

         nvValue = mNvAppPropety.get(Key);
         if (nvValue == null) {
            nvValue = mNvWifiNative.getAppProperty(Key);
             // Update on nvappproperty map
             mNvAppPropety.put(Key, nvValue);
         }
             return nvValue;
    }

    public boolean updateChannelList() {
        return mNvWifiNative.updateChannelList();
    }

    public String getFreqCapability() {
        return mNvWifiNative.getFreqCapability();
    }

    public void enableVerboseLogging(int verbose) {

        if (verbose > 0) {
            DBG = true;
            VDBG = true;
        } else {
            DBG = false;
            VDBG = false;
        }
    }
    /**
     * Returns the first unfinished rule in list order and advances its counter. With rules A (rate
     * 2) and B (rate 0), successive calls return A, A, B, then null. A rule with a negative rate
     * is never chosen and never finished.
     */
    public WifiScanRule fetchScanRule(List<WifiScanRule> scanRule) {

        WifiScanRule currentScanRule = null;

        for (WifiScanRule wsr : scanRule) {
            if (wsr.mRuleDone == false) {
                if (wsr.mRate == 0) {
                    currentScanRule = wsr;
                    wsr.mRuleDone = true;
                    break;
                } else if (wsr.mCurrentRate < wsr.mRate) {
                    wsr.mCurrentRate++;
                    currentScanRule = wsr;
                    if (wsr.mCurrentRate >= wsr.mRate) {
                        wsr.mRuleDone = true;
                    }
                    break;
                }
            }
        }

        return currentScanRule;
    }

    /**
     * Restarts every profile's rule rotation, the global scan timestamp, the policy-change
     * tracking, the back-off and the scan block, so the next request is judged from scratch.
     */
    public void flushScanMonitor() {

        if (DBG)
            Log.d(TAG, "flushScanMonitor");

        Set<String> appNames = mScanParams.keySet();
        for (String appName : appNames) {

            List<WifiScanConfiguration> listScanConfig = mScanParams.get(appName);
            Iterator scanConfigIterator = listScanConfig.iterator();

            while (scanConfigIterator.hasNext()) {
                WifiScanConfiguration scanConfig  = (WifiScanConfiguration) scanConfigIterator.next();

                for (WifiScanRule wsr : scanConfig.mScanRule) {
                    wsr.mRuleDone = false;
                    wsr.mCurrentRate = 0;
                }
            }
        }
        mLastScanAttempt = 0;
        mLastScanCfg = null;
        resetExponentialBackOff();
        resetScanBlocked();
    }

    /**
     * Returns true when the display service is unavailable, so display=1 profiles match rather
     * than block.
     */
    public boolean isDisplayON() {
        DisplayManager dispManager = (DisplayManager) mContext.getSystemService(
                                            Context.DISPLAY_SERVICE);

        if (dispManager == null) {
            Log.d(TAG, "Display Manager returned Null");
            return true;
        }
        // Even any one display is in ON or DOZE state, retun TRUE
        for (Display display : dispManager.getDisplays()) {
            if (display.getState() != Display.STATE_OFF) {
                return true;
            }
        }

        return false;
    }

    /**
     * On a device without a battery this always reports power, which disables both the rate limits
     * and the back-off in isScanAllowed.
     */
    private boolean isPowerConnected() {
        if (mIsAcPoweredDevice) {
            return true;
        } else {
            if (mIsPowerConnected) {
                return true;
            } else {
                if (DBG)
                    Log.d(TAG, "isPowerConnected false ");
            }
            return false;
        }
    }

   /**
    * Writes one line followed by a newline. Any failure is only logged when debugging, so callers
    * cannot tell whether the sysfs write succeeded.
    */
   void writeToScanSysFs(String cfg, String file_path) {

        PrintWriter outStream = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file_path);
            outStream = new FastPrintWriter(fos);
            outStream.println(cfg);
        } catch (Exception e) {
            if (DBG)
                Log.d(TAG, "Exception to write policy " + e);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    /**
     * Returns the first profile whose station state fits the current supplicant state (or has
     * none) and whose properties match, or null. The supplicant status is queried once per call,
     * not once per profile.
     */
    WifiScanConfiguration getScanConfig(List<WifiScanConfiguration> listScanConfig, int pid,
              ActivityManager.RunningAppProcessInfo appInfo) {
        WifiScanConfiguration scanConfig = null;
        boolean verifyProperty = false;

        // No scan profiles for this app
        if ((listScanConfig == null) || (listScanConfig.isEmpty()))
          return scanConfig;
        //Allow this app to do scans
        Iterator scanConfigIterator = listScanConfig.iterator();
        //Check Device Is IDLE or connected State.
        boolean isScan = isNativeScanning();
        while (scanConfigIterator.hasNext()) {
            scanConfig = (WifiScanConfiguration) scanConfigIterator.next();

        if (DBG)
            Log.d(TAG,"scanConfig.mStaState = " + scanConfig.mStaState +
                        " isScan = " + isScan);

            if (scanConfig.mStaState == null) {
                verifyProperty = true;
                if (DBG)
                    Log.d(TAG, "station state is empty");
            } else  if (((scanConfig.mStaState.contains("SCANNING")) && (isScan)) ||
                        ((scanConfig.mStaState.contains("CONNECTED")) && (!isScan))) {
                verifyProperty = true;
            }
            if (verifyProperty) {
                if (isPropertiesMatch(scanConfig, pid, appInfo)) {
                    return scanConfig;
                }
                verifyProperty = false;
            }
        }
        return null;
    }

    /**
     * Returns true to let a scan run. Profile lookup goes by the caller's process name, then by
     * DEFAULT. Gates are applied in order: block flag, profile mismatch, negative rate,
     * exponential back-off, then battery rate limits. Each refusal schedules a cached-results
     * broadcast except the block and mismatch cases.
     */
    public boolean isScanAllowed(int pid, Message message) {

        // With no profiles at all, scanning is never restricted.
        if (mScanParams.size() <= 0) {
            if (DBG)
                Log.d(TAG, "isScanAllowed no scan profiles ");
            return true;
        }

        if (VDBG)
            Log.d(TAG, "Pid of scan is " + pid);

        boolean appfound = false;

        List<WifiScanConfiguration> listScanConfig = null;
        WifiScanConfiguration scanConfig = null;

        long now = 0;
        String appName = null;

        WifiScanRule currentScanRule = null;

        ActivityManager.RunningAppProcessInfo appInfo = null;
        ActivityManager am = (ActivityManager)mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        if (processes == null) {
            Log.d(TAG, "Processes List is empty");
            return true;
        }

        // Block/defer the scan if ongoing scan is present. So returns the call.
        if (mScanBlocked) {
           // Only the split-scan continuation bypasses the block, so a multi-group split sequence
           // can finish.
           if (pid == SPLIT_SCAN_SOURCE) // split scan continuation is let through
              return true;
           if (DBG) Log.d(TAG, "Scans are blocked due to ongoing scan");
           return false;
        }

        // Refreshes the cached "connectivity.state" property before profiles are evaluated, so
        // nvappproperty rules can test it.
        Iterator i = processes.iterator();
        //Check current connectivity state and update.
        checkAndUpdateConnectivityState();
        // Only a positive pid is looked up among running processes.
        while (pid > 0 && i.hasNext()) {
            appInfo = (ActivityManager.RunningAppProcessInfo) i.next();
            if (appInfo.pid == pid) {
                appfound = true;
                break;
            }
        }

        // A pseudo source, or a pid that is not running, gets an empty process record instead of a
        // real one.
        if (appfound == false) {
           appInfo = new ActivityManager.RunningAppProcessInfo();
           appfound = true;
           if (pid > 0 && VDBG)
               Log.d(TAG, "pid is empty use default app");
        }

        // The placeholder's pid is 0, so any other negative source, and any pid not found, falls
        // to DEFAULT. A pid of 0 matches the placeholder's pid and keeps its unset name, which the
        // null check below then allows.
        if (pid == ALARM_SCAN_SOURCE) {
            appInfo.processName = "ALARM";
        } else if (pid == appInfo.pid) {
            // Scan triggered from settings
            if (message != null) {
                // arg1 carried the caller's pid from NvStartScan and is replaced with the uid of
                // that process.
                message.arg1 = appInfo.uid;
            }
        } else {
            appInfo.processName = DEFAULT_APP;
        }

        if (VDBG)
            Log.d(TAG, "Scan called from " +  appInfo.processName);

        if (appInfo.processName == null) {
            return true;
        }

        // Check app have any scanprofiles
        if (mScanParams.containsKey(appInfo.processName)) {

            if (VDBG)
                Log.d(TAG, "Matching scan profile found !");

            // An exact process-name key wins; otherwise the DEFAULT list is used, and it may be
            // absent.
            listScanConfig = mScanParams.get(appInfo.processName);
            appName = appInfo.processName;

        } else {

            if (VDBG)
                Log.d(TAG, "Apply Default Scan Profile !");

            listScanConfig = mScanParams.get("DEFAULT");
            appName = "DEFAULT";
        }

        // Cleared first so a refused request cannot leave an earlier split sequence active.
        mSplitScanEnabled = false;
        scanConfig = getScanConfig(listScanConfig, pid, appInfo);

        if (scanConfig == null) {
            if (DBG)
                Log.d(TAG, "Scan Profile  not found ");
            // Scan is rejected in that case try to apply default profile also
            if (appName != null) {
                // The DEFAULT retry passes pid -1, so foreground-restricted DEFAULT blocks cannot
                // match here. The check uses substring containment, so any name containing DEFAULT
                // skips the retry.
                if (!appName.contains(DEFAULT_APP)) {
                    if (DBG)
                        Log.d(TAG, "Try with Default APP");
                    listScanConfig = mScanParams.get(DEFAULT_APP);
                    appName = DEFAULT_APP;
                    scanConfig = getScanConfig(listScanConfig, -1 , appInfo);
                }
            }

            if (scanConfig == null) {
                if (DBG)
                    Log.d(TAG, "Scan Profile not found with default also");
                // A caller that matches no profile, even DEFAULT, is allowed without any limits.
                return true;
            }
        }
        // Block the scan If foreground/display mismatch
        if (scanConfig.mblockScan) {
            scanConfig.mblockScan = false;
            if (DBG)
                Log.d(TAG, "Scan not allowed due to  foreground/display mismatch "
                            + appInfo.processName);
            return false;
        } else {
                // A negative rate refuses every scan but still delivers the stored results a
                // second later.
                if (scanConfig.mScanRate < 0) {
                    // App is not allowed to initiate any scans
                    if (DBG)
                        Log.d(TAG, "Scan blocked due to rate " + appInfo.processName);
                    // Update polling cntr so that user will get cached results
                    mCachedScanResultsEnabled = true;
                    mWifiStateMachine.getHandler().postDelayed(runnableCachedScanResults, 1000);
                    return false;
                } else {
                    if (VDBG)
                        Log.d(TAG, "rate " + scanConfig.mScanRate +
                                   " Display off rate " + scanConfig.mScanDisplayOffRate);

                    now = System.currentTimeMillis();
                    if (DBG)
                        Log.d(TAG, "app LastScanAttempt(ms) = " + scanConfig.mLastScanAttempt.get(appName)
                                    + " mlastScanAttempt(ms) = " + mLastScanAttempt);


                    // Applied only on battery, after the first sensor event and a full still
                    // period. Worked numbers with base 10000 and cap 60000: scans are allowed
                    // after 10, 20, 40, 60, 60... seconds, because 40000 doubles to 80000 and is
                    // capped at 60000. On power, or for other profiles, the interval returns to
                    // the base.
                    if ((scanConfig.mExponential) && (!isPowerConnected())) {
                            if (DBG)
                                Log.d(TAG, "scanExponential config no movement time " + mDeviceNoMovementTime
                                            + " current no movement time "
                                            + (now - mSensorMovementTime));

                            //Check Exponential Sacn if device is in steady state.
                            if ((mSensorActivated) && ((now - mSensorMovementTime) >=
                                            mDeviceNoMovementTime)) {
                                if (DBG)
                                    Log.d(TAG, "NO Movement detected Current Expo Scan rate "
                                                + mCurrentExpoScanRate +
                                                " last ScanAttempt " + (now - mLastScanAttempt));

                                //Check Current Expo Scan Rate Happened or not
                                if ((now - mLastScanAttempt) < mCurrentExpoScanRate) {
                                    if (DBG)
                                        Log.d(TAG, "Scan not allowed due to Exponential "
                                                    + appInfo.processName);
                                    mCachedScanResultsEnabled = true;
                                    mWifiStateMachine.getHandler().postDelayed(runnableCachedScanResults, 1000);
                                    mExpoScanEnabled = true;
                                    return false;
                                } else {
                                    if (mCurrentExpoScanRate >= mMaxExpoTime) {
                                        mCurrentExpoScanRate = mMaxExpoTime;
                                    } else {
                                        mCurrentExpoScanRate = mCurrentExpoScanRate * 2;
                                        if (mCurrentExpoScanRate > mMaxExpoTime) {
                                            mCurrentExpoScanRate = mMaxExpoTime;
                                        }
                                    }
                                    mExpoScanEnabled = false;
                                }
                            }
                      } else {
                            // If Devive is in non dormant mode, always shoud follow scan rate.
                            mCurrentExpoScanRate = mScanExpoRate;
                      }

                    // Rate limits apply only on battery. With the screen on and a nonzero
                    // display-off rate, the profile rate is used; otherwise the display-off rate
                    // is. For example, a rate of 10000 ms with the last scan 4 s ago is refused.
                    if (!isPowerConnected()) {
                        // With the screen on and a display-off rate of 0, the else-if below
                        // compares against 0 and never refuses.
                        if ((mScreenOn) && (scanConfig.mScanDisplayOffRate != 0 )) {
                            if ((mLastScanAttempt != 0) && ((now - mLastScanAttempt)
                                           < scanConfig.mScanRate)) {
                                if (DBG)
                                    Log.d(TAG, "Scan not allowed due to rate "
                                                + appInfo.processName);
                                mCachedScanResultsEnabled = true;
                                mWifiStateMachine.getHandler().postDelayed(runnableCachedScanResults, 1000);
                                return false;
                            }
                        } else if ((mLastScanAttempt != 0) &&
                                   ((now - mLastScanAttempt) < scanConfig.mScanDisplayOffRate)) {
                            if (DBG)
                                Log.d(TAG, "Scan not allowed due to Display OFF rate "
                                            + appInfo.processName);
                            mCachedScanResultsEnabled = true;
                            mWifiStateMachine.getHandler().postDelayed(runnableCachedScanResults, 1000);
                            return false;
                        }
                    }

                    // Once every rule is finished, all are reset and the rotation starts over from
                    // the first rule. A profile with no rules leaves currentScanRule null.
                    currentScanRule = fetchScanRule(scanConfig.mScanRule);

                    if (currentScanRule == null) {
                        Iterator scanRuleIterator = scanConfig.mScanRule.iterator();
                        while (scanRuleIterator.hasNext()) {
                            WifiScanRule wsrTemp =  (WifiScanRule) scanRuleIterator.next();
                            wsrTemp.mRuleDone = false;
                            wsrTemp.mCurrentRate = 0;
                        }
                        currentScanRule = fetchScanRule(scanConfig.mScanRule);
                    }

                    if ((currentScanRule != null) && (currentScanRule.mScanCfg != null)
                    && (currentScanRule.mPolicyName != null)) {
                        // The sysfs policy is switched only when the rule's config text differs
                        // from the last one applied.
                        if (!currentScanRule.mScanCfg.equals(mLastScanCfg)) {
                            mLastScanCfg = currentScanRule.mScanCfg;
                            String scanPolicy = "policy ";
                            scanPolicy= scanPolicy.concat(currentScanRule.mPolicyName);
                            writeToScanSysFs(scanPolicy, SYSFS_SCAN_POLICY);
                            if (DBG)
                                Log.d(TAG, "Scan cfg enabled "  + mLastScanCfg);
                        }
                    }

                    // Starts the group index at 0 and points the shared list at this profile's
                    // groups for getSplitScanFreqList.
                    if (scanConfig.mSplitScan) {
                        mSplitScanIndexCnt = 0;
                        mSplitFreqList = scanConfig.mSplitFreqList;
                        mSplitScanEnabled = true;
                    }

                    if (DBG)
                        Log.d(TAG, "Scan allowed " + appInfo.processName);

                    // The timeout is posted before the block is set. resetScanBlocked removes it
                    // when the scan finishes normally.
                    mWifiStateMachine.getHandler().postDelayed(runnableResetBlockScan, mMaxScanBLockTime);
                    mLastScanAttempt = now;
                    scanConfig.mLastScanAttempt.put(appName, Long.valueOf(now));
                    mCachedScanResultsEnabled = false;
                    // The global timestamp is what later rate and back-off checks compare against.
                    mScanBlocked = true;  //block this scans until ongoing scan get completed
                    return true;
                }
            }
    }

    /**
     * Writes the pno line of the first matching DEFAULT profile to the policy file. It acts only
     * while the supplicant is not associated, and it passes pid 0 and no process record, so
     * foreground-restricted blocks cannot match.
     */
    public void setPno() {
        //Check Device Is IDLE or connected State.
        boolean isScan = isNativeScanning(), found = false;
        List<WifiScanConfiguration> listScanConfig = null;
        WifiScanConfiguration scanConfig = null;
        boolean verifyProperty = false;

        if (isScan) {
            if (DBG)
                Log.d(TAG, "setPno: Scanning State");
            listScanConfig = mScanParams.get("DEFAULT");
            if ((listScanConfig == null) || (listScanConfig.isEmpty()))
                return;
            //Allow this app to do scans
            Iterator scanConfigIterator = listScanConfig.iterator();

            while (scanConfigIterator.hasNext()) {
                scanConfig = (WifiScanConfiguration) scanConfigIterator.next();
                if (DBG)
                    Log.d(TAG,"setPno: scanConfig.mStaState = " + scanConfig.mStaState +
                                " isScan = " + isScan);
                if (scanConfig.mStaState == null) {
                    verifyProperty = true;
                    if (DBG)
                        Log.d(TAG, "setPno: station state is empty");
                } else  if (((scanConfig.mStaState.contains("SCANNING")) && (isScan)) ||
                            ((scanConfig.mStaState.contains("CONNECTED")) && (!isScan))) {
                    verifyProperty = true;
                }
                if (verifyProperty) {
                    if (isPropertiesMatch(scanConfig, 0, null)) {
                        found = true;
                        break;
                    }
                    verifyProperty = false;
                }
            }

            // found guards against scanConfig still holding the last profile tried when none
            // matched.
            if (scanConfig != null && found) {
                if (scanConfig.mPno != null) {
                    if (DBG)
                        Log.d(TAG, "SetPno: " + scanConfig.mPno);
                    writeToScanSysFs(scanConfig.mPno, SYSFS_SCAN_POLICY);
                } else {
                    if (DBG) {
                        Log.d(TAG, "SetPno: profile is empty");
                    }
                }
            } else {
                if (DBG) {
                    Log.d(TAG, "SetPno: Scan Profile  not found " + found);
                }
            }
        }
    }

    /**
     * Same selection as setPno but with no scanning-state gate; returns the matching DEFAULT
     * profile or null.
     */
    WifiScanConfiguration getCurrentDefaultScanProfile() {

        List<WifiScanConfiguration> listScanConfig = null;
        WifiScanConfiguration scanConfig = null;
        boolean verifyProperty = false;
        boolean found = false;
        //Check Device Is IDLE or connected State.
        boolean isScan = isNativeScanning();

        listScanConfig = mScanParams.get("DEFAULT");
        if ((listScanConfig == null) || (listScanConfig.isEmpty()))
            return null;
        //Allow this app to do scans
        Iterator scanConfigIterator = listScanConfig.iterator();

        while (scanConfigIterator.hasNext()) {
            scanConfig = (WifiScanConfiguration) scanConfigIterator.next();
            if (DBG)
                Log.d(TAG, "getCurrentDefaultScanProfile: scanConfig.mStaState = " + scanConfig.mStaState +
                            " isScan = " + isScan);
            if (scanConfig.mStaState == null) {
                verifyProperty = true;
                if (DBG)
                    Log.d(TAG, "getCurrentDefaultScanProfile: station state is empty");
            } else  if (((scanConfig.mStaState.contains("SCANNING")) && (isScan)) ||
                        ((scanConfig.mStaState.contains("CONNECTED")) && (!isScan))) {
                verifyProperty = true;
            }
            if (verifyProperty) {
                if (isPropertiesMatch(scanConfig, 0, null)) {
                    found = true;
                    break;
                }
                verifyProperty = false;
            }
        }

        if (scanConfig != null && found) {
            return scanConfig;
        } else {
            if (DBG) {
                Log.d(TAG, "getCurrentDefaultScanProfile: Empty ");
            }
        }
        return null;
    }

    /**
     * Returns false only when the screen turns off while Blake is connected, after copying that
     * profile's display-off rate into mPnoScanRate. Otherwise it returns true, and at screen-off
     * it writes the pno config first.
     */
    public boolean handleScreenStateChanged(boolean screenOn) {

        mScreenOn = screenOn;

        // Registering the listener again restarts the stillness clock and the back-off, so
        // exponential limits need a new still period after each wake.
        if (screenOn) {
            if (mActivateSensor) {
                if (DBG)
                   Log.d(TAG,"Accelerometer registerListener");
                mSensorManager.registerListener(mAccListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                mSensorMovementTime = System.currentTimeMillis();
                mCurrentExpoScanRate = mScanExpoRate;
            }
            // Clearing the global timestamp lets the first scan after wake pass every rate check.
            mLastScanAttempt = 0;
            mSplitScanEnabled = false;
        } else {
            // Unregistering clears mSensorActivated, which disables the exponential gate until the
            // sensor reports again.
            if (mActivateSensor) {
                if (DBG)
                    Log.d(TAG,"Accelerometer un registerListener");
                mSensorManager.unregisterListener(mAccListener, mAccelerometer);
                mSensorActivated = false;
                mSensorMovementTime = 0;
            }

            if (isBlakeConnected()) {
                if (DBG) {
                    Log.d(TAG, "blake connected.");
                }
                WifiScanConfiguration scanConfig = getCurrentDefaultScanProfile();
                if (scanConfig != null) {
                    if (DBG)
                        Log.d(TAG, "Display Scan off rate is " + scanConfig.mScanDisplayOffRate);
                    mPnoScanRate = scanConfig.mScanDisplayOffRate;
                }
                return false;
            } else {
                // No Blake connection, so just update pno from here.
                setPno();
            }
        }
        return true;
    }

    /**
     * Needs a positive numeric value for the mBlakeStatus property and a local P2P group that this
     * device owns with at least one client. A non-numeric value counts as 0.
     */
    public boolean isBlakeConnected() {

        String value = getNvProperty(mBlakeStatus);
        int connvalue = 0;
        try {
            if (value != null) {
                connvalue = Integer.parseInt(value);
            }
        } catch (Exception e) {
            Log.e(TAG, "isBlakeConnected Integer Parse Error");
        }

        if ((connvalue > 0) && (mP2pGroup != null) && (mP2pGroup.isGroupOwner()) &&
           !(mP2pGroup.isClientListEmpty())) {
           return true;
        }

        return false;
    }

    /**
     * Key and value carrier sent as Message.obj in both directions over the AsyncChannel.
     */
    private class WifiAppProperty {

        private String mKey;
        private String mValue;

        public WifiAppProperty(String key, String value) {
            mKey = key;
            mValue = value;
        }
        public void setKey(String key) {
            mKey = key;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }
    }

    /**
     * Sends a synchronous GET request and returns the value from the reply. Keys containing
     * GET_PSK are refused with null unless the calling pid belongs to the process isFrostAPP
     * accepts, and their values are masked in the log.
     */
    public String getAppProperty(String key, AsyncChannel channel) {
        Message msg = Message.obtain();
        msg.what = CMD_NV_GET_APP_PROP;
        if (DBG)
            Log.d(TAG, "getAppProperty called for " + key);
        if (key != null) {
            if (key.contains(GET_PSK)){
                int pid = Binder.getCallingPid();
                boolean status = isFrostAPP(pid);
                if (status == false) return null;
            }
        }
        msg.obj = new WifiAppProperty(key, null);
        // Blocks the calling thread until the channel's peer replies.
        Message resultMsg = channel.sendMessageSynchronously(msg);

        WifiAppProperty result = (WifiAppProperty) resultMsg.obj;

        if (result != null) {
            if (DBG)
                Log.d(TAG,"getAppProperty result key = " + result.getKey() +
                            " result value = " + (key.contains(GET_PSK) ? "<hidden>" : result.getValue()) +
                            " result arg1 = " + resultMsg.arg1);
            return result.getValue();
        }
        return null;
    }

    /**
     * Updates the local cache and then either handles the key here or forwards it. Keys are
     * compared with String.matches, so each constant is used as a whole-string regular expression.
     * Local-only keys return 0; the settings-scan, Blake-status and stop-tether keys are also sent
     * over the channel, and the reply's arg1 is returned.
     */
    public int setAppProperty(String key, String value, AsyncChannel channel) {
        Message msg = Message.obtain();
        msg.what = CMD_NV_SET_APP_PROP;

        if (DBG)
            Log.d(TAG, "setAppProperty: key " + key + " value: " + value);

        msg.obj = new WifiAppProperty(key, value);
        // Cached before dispatch so getNvProperty sees the new value immediately, even if the
        // native set later fails.
        mNvAppPropety.put(key, value);


        if (key !=null && value != null) {
            if (key.matches(SETTINGS_SCAN) && value.matches(SETTINGS_SCAN_VALUE)) {
                // If UI is in WiFiscan update Scan cntr so that user will get results immediatly
                resetExponentialBackOff();
                mLastScanAttempt = 0;
            } else if (key.matches(mBlakeStatus)) {
                int connvalue = 0;
                try {
                 connvalue = Integer.parseInt(value);
                 // A count of 0 or less while the screen is off hands scanning back to the
                 // connectivity manager through NvPnoHandle. A non-numeric value only logs.
                 if (connvalue <= 0 && !mScreenOn) {
                     // Blake is terminated in suspended mode like hotspot, so enable the Scan
                     if (DBG)
                         Log.d(TAG, "Blake Disconnected, Enable Scan");
                     NvPnoHandle(false);
                 }
                     // Blake Status major change so update the hotspot feature
                     if (isHotspotEnable()) {
                         checkAndDowngradeVoToVi();
                     }
                } catch (Exception e) {
                    Log.e(TAG, "Blake Status Integer Parse Error");
                }
            } else if (key.matches(START_TETHER)) {
                 // Removing before posting keeps a single pending tether start on the state
                 // machine's handler.
                 mWifiStateMachine.getHandler().removeCallbacks(runnableStartTether);
                 mWifiStateMachine.getHandler().post(runnableStartTether);
                 return 0;
            } else if (key.matches(STOP_TETHER)) {
                 stopTether(value);
            } else if (key.matches(NET_DIAG)) {
                 mWifiStateMachine.getHandler().post(runnableNetDiag);
                 return 0;
            } else if (key.matches(IPV6_ENABLE)) {
                 mWifiStateMachine.getHandler().post(runnableIpv6);
                 return 0;
            } else if (key.matches(DISABLE_PM)) {
                 writeToScanSysFs(DISABLE_PM, SYSFS_RF_TEST);
                 return 0;
            } else if (key.matches(ENABLE_PM)) {
                 writeToScanSysFs(ENABLE_PM, SYSFS_RF_TEST);
                 return 0;
            }
        }

        Message resultMsg = channel.sendMessageSynchronously(msg);
        if (DBG)
            Log.d(TAG, "setAppProperty: returning " + resultMsg.arg1);

        return resultMsg.arg1;
    }

    /**
     * Receiving side of the SET request: passes the pair to the native layer and returns its
     * status code.
     */
    public int setProp(Message message) {

        WifiAppProperty appProp = (WifiAppProperty) message.obj;
        int ret = mNvWifiNative.setAppProperty(appProp.getKey(), appProp.getValue());
        if (DBG)
            Log.d(TAG, "Set: " + appProp.getKey() + " " + appProp.getValue() + " result: " + ret);
        return ret;
    }

    /**
     * Receiving side of the GET request. A PSK key is resolved from the supplicant file; any other
     * key goes to the native layer. Every exception is swallowed and yields null.
     */
    public WifiAppProperty getProp(Message message) {
        try {
            WifiAppProperty curProp = (WifiAppProperty) message.obj;
            if (curProp == null) return null;
            if (curProp.getKey() == null) return null;

            String key = curProp.getKey();
            WifiAppProperty appProp = new WifiAppProperty(key, null);
            if (key.contains(GET_PSK)){
               // The SSID is everything after the first '-': "get.psk-MyNet" gives "MyNet", and
               // hyphens later in the SSID are kept. A key with no '-' has no second element, and
               // the resulting exception is caught below.
               String []config = key.split("-", 2);
                if (config != null) {
                    if (config[1] != null) {
                        // Key carries the SSID after the first '-'
                        String val = getPskFromSupplicantFile(config[1]);
                        appProp.setValue(val);
                        return appProp;
                    }
                }
               return null;
            } else {
               String value = mNvWifiNative.getAppProperty(appProp.getKey());
               appProp.setValue(value);
               if (DBG)
                   Log.d(TAG, "Get: " + appProp.getKey() + " " + appProp.getValue());
               return appProp;
            }
        } catch (Exception e){
        }
        return null;
    }

    /**
     * Records only Ethernet transitions in the property cache and in mIsEthernetConnected. Unlike
     * handleConnectivityStateChange it triggers no hotspot or scan handling. Because both methods
     * share the flag, whichever sees a transition first consumes it.
     */
    public void checkAndUpdateConnectivityState() {
        /* Check connectivity state of ethernet */
        boolean isEthernetConnected;

        isEthernetConnected = isEtherConnected();
        if (isEthernetConnected != mIsEthernetConnected) {
            if (isEthernetConnected) {
                // Put the connectivity in Ethernet if NV Driver1 support
                mNvAppPropety.put("connectivity.state", "ethernet");
                mIsEthernetConnected = true;
            } else {
                // Put the connectivity in Wlan if NV Driver1 support
                mNvAppPropety.put("connectivity.state", "wlan");
                mIsEthernetConnected = false;
            }

            Log.d(TAG, "checkAndUpdateConnectivityState ");
            }
    }
    /**
     * On an Ethernet-up transition it starts hotspot handling and hands scanning back to the
     * connectivity manager; it always stops NvWifiMonitor while Ethernet is up. When Ethernet is
     * down, scan handling follows only if the previous state was Ethernet. Monitoring is not
     * restarted on this path.
     */
    public void handleConnectivityStateChange() {
            if (isEtherConnected()) {
                if (!mIsEthernetConnected) {
                    handleHotspot(true);
                    NvPnoHandle(false);
                }
                // Put the connectivity in Ethernet if NV Driver1 support
                mNvAppPropety.put("connectivity.state", "ethernet");
                mIsEthernetConnected = true;
                // stop monitoring ethernet
                mNvWifiMonitor.stopMonitoring(mNvWifiNative.getInterfaceName());
                if (DBG)
                    Log.d(TAG, "Ethernet Connected ");
            } else {
                handleHotspot(false);
                // Put the connectivity in Wlan if NV Driver1 support
                mNvAppPropety.put("connectivity.state", "wlan");
                if (DBG)
                    Log.d(TAG, "Wlan Connectivity change ");
                if (mIsEthernetConnected) {
                    NvPnoHandle(isBlakeConnected());
                }
                mIsEthernetConnected = false;
            }
    }

    /**
     * Starts or stops the NV monitor thread when wifi gets enabled or disabled.
     */
    public void handleWifiEnableState(Intent intent) {

        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                WifiManager.WIFI_STATE_UNKNOWN);

        // Wi-Fi states other than enabled and disabled leave monitoring unchanged.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLED:
                Log.d(TAG, "Wifi Disabled, stoping Monitor thread");
                mNvWifiMonitor.stopMonitoring(mNvWifiNative.getInterfaceName());
            break;

            case WifiManager.WIFI_STATE_ENABLED:
                Log.d(TAG, "Wifi Enabled, starting Monitor thread");
                mNvWifiMonitor.startMonitoring(mNvWifiNative.getInterfaceName());
            break;
        }
    }

    /**
     * Returns the next frequency group of the active split scan, or null when split scanning is
     * off. With groups ["2412,2437", "5180"], the first call returns {2412, 2437} and the second
     * {5180}. After that the index equals the size, and checkAndSetScan ends the sequence.
     */
    public Set<Integer> getSplitScanFreqList() {

        Set<Integer> freqs = null;
        String freqsList = null;

        if ((mSplitScanEnabled) && (mSplitFreqList != null)) {
            freqs = new HashSet<Integer>();

            // Past the end, the first group is returned and the index stays at 0.
            if (mSplitScanIndexCnt >= mSplitFreqList.size()) {
               mSplitScanIndexCnt = 0;
               freqsList = mSplitFreqList.get(mSplitScanIndexCnt);
            } else
               freqsList = mSplitFreqList.get(mSplitScanIndexCnt++);

            if (freqsList != null) {
               // Unparsable entries are skipped, so a group may come back empty.
               for(String freq : freqsList.split(",")) {
                   try {
                       freq = freq.trim();
                       freqs.add(Integer.parseInt(freq));
                   } catch (Exception e) {
                      Log.e(TAG, "Integer Parse Error");
                   }
                }
            }
        }
        return freqs;
    }

    /**
     * Chains split scans: while groups remain, it requests the next scan with SPLIT_SCAN_SOURCE,
     * which passes the block. Otherwise it ends split mode and lifts the block, letting other
     * callers scan again.
     */
    public void checkAndSetScan() {

        if (mSplitScanEnabled) {
           if (mSplitScanIndexCnt < mSplitFreqList.size()) {
               if (DBG)
                  Log.d(TAG,"Set Split Scan");
               mWifiStateMachine.startScan(SPLIT_SCAN_SOURCE, 0, null, null);
               return;
           } else  if (DBG)
               Log.d(TAG,"Split Scan Completed");
        }
        mSplitScanEnabled = false;
        resetScanBlocked();
    }

    public void resetScanBlocked() {
        // Removing the pending timeout keeps it from clearing a later scan's block early.
        mWifiStateMachine.getHandler().removeCallbacks(runnableResetBlockScan);
        mScanBlocked = false;
    }

   /**
    * Selects a policy directly and clears mLastScanCfg, so the next rule chosen in isScanAllowed
    * is written again even if unchanged.
    */
   public void enablePolicy(String policyName) {
       mLastScanCfg = null;
       String scanPolicy = "policy ";
       scanPolicy= scanPolicy.concat(policyName);
       writeToScanSysFs(scanPolicy, SYSFS_SCAN_POLICY);
       if (DBG)
           Log.d(TAG,"enablePolicy " + policyName);
   }

   public void sendfreqConflictChangeBroadcast() {
        Intent intent = new Intent("android.net.wifi.NV_STATE_CHANGE");
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);

        intent.putExtra("freqConflictState", 1);

        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    Runnable runnableRemoveP2p = new Runnable() {
        public void run() {
            if (mP2pGroup != null) {
                mNvWifiNative.p2pGroupRemove(mP2pGroup.getInterface());
            }
        }
    };

    public int getWlanConnectFreq(WifiConfiguration config) {
        if (config == null) return -1;
        String networkSelectionBSSID =
                config.getNetworkSelectionStatus().getNetworkSelectionBSSID();
        if (networkSelectionBSSID != null && networkSelectionBSSID != "any") {
            // Had a specific network selection BSSID for this config.
            return -1;
        }
        ScanDetailCache scanDetailCache =
                mWifiConfigManager.getScanDetailCacheForNetwork(config.networkId);
        if (scanDetailCache != null && config.SSID != null) {
            config.SSID.replaceAll("\"", "");
            return -1;
        }
        return -1;
    }

    void checkAndHandleIfFreqConflict(WifiConfiguration config) {

        int wifiAutoConnectFreq = getWlanConnectFreq(config);
        if (DBG)
            Log.d(TAG,"checkAndHandleIfFreqConflict freq -> " + wifiAutoConnectFreq);
        // Acts only when this device owns the P2P group and a known connect frequency differs from
        // the group's. It then broadcasts the conflict, removes the group and selects the
        // "default_unassoc" policy.
        if (((mP2pGroup != null) && (mP2pGroup.isGroupOwner())) && (wifiAutoConnectFreq != -1) &&
            (wifiAutoConnectFreq != mP2pGroup.getFrequency())) {
            Log.d(TAG," Terminate p2p Group due to Freq Conflict (" + mP2pGroup.getFrequency() + " != " + wifiAutoConnectFreq + ")");
            sendfreqConflictChangeBroadcast();
            mNvWifiNative.p2pGroupRemove(mP2pGroup.getInterface());
            enablePolicy("default_unassoc");
        }
    }

   /**
    * Enables the VO to VI downgrade while Blake is connected, disables it otherwise.
    */
   public void checkAndDowngradeVoToVi() {

        if (isBlakeConnected()) {
            writeToScanSysFs("enable", HOSTAPD_DOWNGRADE_AC_ENABLE);
        } else {
            writeToScanSysFs("disable", HOSTAPD_DOWNGRADE_AC_ENABLE);
      }
   }

   /**
    * On success the VO-to-VI downgrade is re-evaluated, since tethering changes are checked
    * together with the Blake state.
    */
   public void startTether(String intf) {
           ConnectivityManager cM = (ConnectivityManager) mContext
                 .getSystemService(Context.CONNECTIVITY_SERVICE);

           if ((cM != null) && (cM.tether(intf) == ConnectivityManager.TETHER_ERROR_NO_ERROR)) {
               if (DBG)
                   Log.d(TAG, "Hotspot: startTether Success");
               checkAndDowngradeVoToVi();
           } else {
               Log.d(TAG, "Hotspot: startTether Error " + intf);
           }
   }

   public void stopTether(String intf) {
           ConnectivityManager cM = (ConnectivityManager) mContext
                 .getSystemService(Context.CONNECTIVITY_SERVICE);
           if ((cM != null) && (cM.untether(intf) ==
                               ConnectivityManager.TETHER_ERROR_NO_ERROR)) {
               if (DBG)
                   Log.d(TAG, "Hotspot: stopTether Success");
               checkAndDowngradeVoToVi();
           } else {
               Log.d(TAG, "Hotspot: stopTether Error " + intf);
           }
   }

   /**
    * Lazily creates the P2P manager and channel. When Ethernet is up and this device owns a group,
    * it posts a single tether start. When Ethernet is down it clears the pending-start flag and
    * untethers if the AGO state property reads "active".
    */
   public void handleHotspot(boolean etherStatus) {
        if (isHotspotEnable()) {
            //Register to p2p service
            if (mWifiP2pManager == null) {
               mWifiP2pManager = (WifiP2pManager)mContext.getSystemService(Context.WIFI_P2P_SERVICE);
            }

            if ((mWifiP2pManager != null) && (mWifiP2pChannel == null)) {
               mWifiP2pChannel = mWifiP2pManager.initialize(
                                 mContext, mHandler.getLooper(),
                                 new WifiP2pManager.ChannelListener() {
                                 public void onChannelDisconnected() {
                                     Log.i(TAG, "P2P channel Disconnected");
                                 }});
            }

           if (etherStatus) {
             if ((mP2pGroup != null) && (mP2pGroup.isGroupOwner())) {
                 // If Group Created then StartTethering.
                 Log.d(TAG, "Hotspot: AGO created so Starttether " + mP2pGroup.getInterface());
                  mWifiStateMachine.getHandler().removeCallbacks(runnableStartTether);
                  mWifiStateMachine.getHandler().post(runnableStartTether);
             }
           } else {
               mIsStartTether = false;
               String agoState = getNvProperty(BLAKE_AGO_STATE);

               if (agoState != null && agoState.equals("active") && mP2pGroup != null) {
                   Log.d(TAG, "Hotspot: Stop Tether " + mP2pGroup.getInterface());
                   stopTether(mP2pGroup.getInterface());
               }
           }
       }
   }

    Runnable runnablecheckAndRestartHotspot = new Runnable() {
        @Override
        public void run() {

            if (DBG)
                Log.d(TAG,"Hotspot: runnablecheckAndRestartHotspot");
            handleHotspot(isEtherConnected());
        }
    };

    /**
     * Conditions are checked again when the task runs, because it may be delayed after they were
     * true. DHCP is stopped before being started so an earlier tethering setup does not remain.
     */
    Runnable runnableStartTether = new Runnable() {
        @Override
        public void run() {

            if (isHotspotEnable()) {
              if (isEtherConnected() && mP2pGroup != null && mP2pGroup.isGroupOwner()) {

                 if (DBG)
                     Log.d(TAG,"Hotspot: Group started so startTether");
                 stopDhcpServer(mP2pGroup.getInterface());
                 startDhcpServer(mP2pGroup.getInterface());
                 startTether(mP2pGroup.getInterface());
                 }
            } 
        }
     };

     /**
      * Gives the interface the fixed server address with a /24 prefix, brings it up, then restarts
      * tethering with the system's DHCP ranges. Any exception aborts the remaining steps and is
      * only logged.
      */
     private void startDhcpServer(String intf) {
         InterfaceConfiguration ifcg = null;
         try {
             ifcg = mNwService.getInterfaceConfig(intf);
             int prefixLength = 24;
             ifcg.setLinkAddress(new LinkAddress(NetworkUtils.numericToInetAddress(SERVER_ADDRESS), prefixLength));
             ifcg.setInterfaceUp();
             mNwService.setInterfaceConfig(intf, ifcg);
             /* start dhcp server */
             ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                                                            Context.CONNECTIVITY_SERVICE);
             String[] tetheringDhcpRanges = cm.getTetheredDhcpRanges();
             if (mNwService.isTetheringStarted()) {
                 if (DBG)
                  Log.d(TAG, "Stop existing tethering and restart it");
                 mNwService.stopTethering();
             }
             mNwService.tetherInterface(intf);
             mNwService.startTethering(tetheringDhcpRanges);
         } catch (Exception e) {
                Log.e(TAG, "Error configuring interface " +intf+ ", :" + e);
                return;
         }

         Log.d(TAG, "Started Dhcp server on " + intf);
     }

    /**
     * Returns the psk of the first network block whose ssid, with surrounding quotes removed,
     * equals ssid and whose psk line comes after that ssid line. It returns null when nothing is
     * found or the file cannot be read.
     */
    private String getPskFromSupplicantFile(String ssid) { 
        BufferedReader reader = null;
        List<String> deviceList = null;
        if (DBG) Log.d(TAG, "getPskFromSupplicantFile ssid " + ssid);
        try {
            reader = new BufferedReader(new FileReader(WPA_SUPPLICANT_CONFIG_FILE));
            boolean found = false, ssidFound = false;
            String line = reader.readLine();
            while (line != null) {
                if (line.matches("[ \\t]*network=\\{")) {
                    found = true;
                    ssidFound = false;
                } else if (line.matches("[ \\t]*\\}")) {
                    found = false;
                }
                if (found) {
                    String trimmedLine = line.trim();

                    if (trimmedLine.startsWith("ssid=")) {
                        String val =  trimmedLine.substring("ssid=".length()).replaceAll("^\"|\"$", "");
                        if (val != null) {
                            if (val.equals(ssid) ==  true) {
                            ssidFound = true;
                            }
                        }
                    } else if (trimmedLine.startsWith("psk=")) {
                        // A psk line that comes before the ssid line in its block is passed over,
                        // because ssidFound is still false.
                        String val =  trimmedLine.substring("psk=".length()).replaceAll("^\"|\"$", "");
                        if (ssidFound && (val != null)) {
                            return val;
                        }
                    }
                }
                line = reader.readLine();
            }
        } catch (FileNotFoundException e) {
           if (DBG) Log.e(TAG, "Could not open " + WPA_SUPPLICANT_CONFIG_FILE + ", " + e);
        } catch (IOException e) {
           if (DBG) Log.e(TAG, "Could not read " + WPA_SUPPLICANT_CONFIG_FILE  + ", " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            // Just ignore as we cannot do anything about this
            }
        }
        return null;
    }

    /**
     * Untethers the interface, but stops the tethering service only when no other tethered
     * interface remains. The finally block logs the stop even on that early return.
     */
    private void stopDhcpServer(String intf) {
        try {
            mNwService.untetherInterface(intf);
            for (String temp : mNwService.listTetheredInterfaces()) {
                Log.d(TAG, "List all interfaces " + temp);
                if (temp.compareTo(intf) != 0) {
                    Log.d(TAG, "Found other tethering interfaces, so keep tethering alive");
                    return;
                }
            }
            mNwService.stopTethering();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping Dhcp server" + e);
        } finally {
            Log.d(TAG, "Stopped Dhcp server");
        }
    }

    // Hotspot tethering is always disabled.
    private boolean isHotspotEnable() {
        return false;
    }

    /**
     * Searches the P2P network list for a network named hotspotName and returns its id, or -1.
     * Worked example: a line "3\tMyGroup\tany\tflags" with hotspotName "MyGroup" returns 3.
     */
    public int getP2pPersistentNetId(String hotspotName) {

        String listStr = mP2pWifiNative.listNetworks(-1);
        if (listStr == null) {
            return -1;
        }

        if (hotspotName == null) {
            return -1;
        }

        String[] lines = listStr.split("\n");
        if (lines == null) {
            return -1;
        }

        // Skip the first line, which is a header
        for (int i = 1; i < lines.length; i++) {
            // Lines with fewer than four tab-separated fields, or with a non-numeric id, are
            // skipped.
            String[] result = lines[i].split("\t");
            if (result != null && result.length >= 4) {
                int netId = -1;
                String ssid = result[1];
                String bssid = result[2];
                String flags = result[3];

                try {
                    netId = Integer.parseInt(result[0]);
                } catch(NumberFormatException e) {
                e.printStackTrace();
                continue;
                }

                if (hotspotName.equals(ssid)) {
                    return netId;
                }
            }
       }
       return -1;
    }

    /**
     * Reports Ethernet as connected only when the connectivity service exists and the Ethernet
     * network info says connected.
     */
    public boolean isEtherConnected() {
            ConnectivityManager cm = (ConnectivityManager)
                                      mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                if (networkInfo == null) {
                    return false;
                }

                if (networkInfo.isConnected()) {
                    if (DBG)
                      Log.d(TAG, "Ethernet is connected");
                return true;
                } else {
                    return false;
                }
             }
        return false;
    }
    /**
     * Hands scanning back to the connectivity manager with the current screen state only when
     * Blake is not connected.
     */
    private void NvPnoHandle(boolean blake) {

        if (!blake && (mWifiConnectivityManager != null)) {
             mWifiConnectivityManager.handleScreenStateChanged(mScreenOn);
        }
    }

    /**
     * Without a message, the request is judged as the alarm source; otherwise arg1 supplies the
     * caller's pid, and isScanAllowed may rewrite it to a uid.
     */
    public boolean NvStartScan(Message message) {

        if (message != null) {
             if (!(isScanAllowed(message.arg1, message)))
                 return false;
        } else if (!(isScanAllowed(ALARM_SCAN_SOURCE, null))) {
             return false;
        }
        return true;
    }
    /**
     * Returns the whole file with each line newline-terminated, "" for an empty file, or null when
     * it cannot be opened or read.
     */
    private String readFromSysFs(String filePath) {
        BufferedReader reader = null;
        String sysFsData = "";
        String line;

        try {
            reader = new BufferedReader(new FileReader(filePath));
            line = reader.readLine();
            while (line != null) {
                sysFsData += (line  + "\n");
                line = reader.readLine(); 
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "readFromSysFs: FileNotFoundException.");
            return null;
        } catch (IOException e) {
            Log.e(TAG, "readFromSysFs: IOException.");
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch(IOException e) {
                // Just ignore
            }
        }
        return sysFsData;
    }

    /**
     * The broadcast is sent even when the read fails, in which case the extra is null.
     */
    Runnable runnableNetDiag = new Runnable() {
        public void run() {

            if (DBG)
                Log.d(TAG, "runnableNetDiag");
            String diagData = readFromSysFs(SYSFS_NET_DIAG);
            Intent intent = new Intent("android.net.wifi.NV_STATE_CHANGE");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT);
            intent.putExtra(NET_DIAG, diagData);
            mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        }
    };

    public boolean isIPv6Enabled() {
        return true;
    }

    /**
     * Bounces every interface whose name matches the platform's Ethernet regex, down and then up.
     * Any failure stops the loop and is only logged.
     */
    void ethernetToggle() {

        try {
        String ethernetIfaceMatch = mContext.getResources().
                                    getString(com.android.internal.R.string.config_ethernet_iface_regex);
        Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        for (NetworkInterface iface : Collections.list(interfaceEnumeration)) {
            if (iface.getName() != null && iface.getName().matches(ethernetIfaceMatch)) {
                Log.d(TAG, "Ethernet Toggle " + iface.getName());
                mNwService.setInterfaceDown(iface.getName());
                mNwService.setInterfaceUp(iface.getName());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Ethernet Toggle failed: " + e);
        }
    } 

    /**
     * With Ethernet connected, Ethernet is toggled. Otherwise IPv6 is set on the Wi-Fi interface,
     * and since isIPv6Enabled returns true it is always enabled.
     */
    Runnable runnableIpv6 = new Runnable() {
        public void run() {

            if (DBG)
                Log.d(TAG, "runnableIpv6");
             try {
                 if (isEtherConnected()) {
                     ethernetToggle();
                 } else {
                        String wifiIface = mNvWifiNative.getInterfaceName();
                        if (isIPv6Enabled()) {
                            Log.d(TAG, "Enable Ipv6 " + wifiIface);
                            mNwService.enableIpv6(wifiIface);
                        } else {
                            mNwService.disableIpv6(wifiIface);
                            Log.d(TAG, "Disable Ipv6 " + wifiIface);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Ipv6 Error " + e);
                }
        }
    };

    /**
     * Shows a system-alert dialog and posts an ongoing notification with id 1, so a later alert
     * replaces the earlier notification.
     */
    void showAlert(String alert, String action) {
        Resources r = Resources.getSystem();

        if (alert != null) {
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setMessage(alert + "\n" + action)
                    .setPositiveButton(r.getString(com.android.internal.R.string.ok), null)
                    .create();
            try {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();
            } catch (Exception e) {
               Log.e(TAG, "Couldn't alert " + alert);
            }

            NotificationManager mNM = (NotificationManager)
                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = new Notification(com.android.internal.R.drawable.stat_notify_wifi_in_range,
                           alert, System.currentTimeMillis());
            try {
            n.flags = Notification.FLAG_ONGOING_EVENT;
            n.setLatestEventInfo(mContext, alert, action, null);
            mNM.notify(1, n);
            } catch (Exception e) {
               Log.e(TAG, "Couldn't notify " + alert);
            }
        }
     }

    public void checkDefaultMac(String macAddr){
        if (macAddr != null ) {
            // Compares the first eight characters; a string shorter than that raises
            // StringIndexOutOfBoundsException here.
            String macVndr =  macAddr.substring(0, 8);
            if(macVndr.equals(mdefaultMacVndr)) {
                Log.e(TAG, "###############################################################\n" +
                            "Using default MAC address " + mNvWifiNative.getMacAddress() +
                            "\n##############################################################\n"
                     );
                 String alert= mContext.getString(R.string.dmac_alert);
                 String action = mContext.getString(R.string.mr_release_notes_link);
                 showAlert(alert, action);
            }
        }
    }

    // Frost APP has security based sensitive data to be fetched (GET_PSK)
    // Hence do not fetch in case of a non-frost app.
    boolean isFrostAPP(int pid) {
        // Accepts only a positive pid whose running process carries the exact name hard-coded
        // below. With no process list it returns false.
        ActivityManager.RunningAppProcessInfo appInfo = null;
        String frostAppName = "com.nvidia.frostmanager";
        ActivityManager am = (ActivityManager)mContext.getSystemService(mContext.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            Log.d(TAG, "Processes List is empty");
            return false;
        }
        Iterator i = processes.iterator();
        while (pid > 0 && i.hasNext()) {
            appInfo = (ActivityManager.RunningAppProcessInfo) i.next();
            if (appInfo.pid == pid && appInfo.processName!=null
                && appInfo.processName.equals(frostAppName)) {
                if (DBG)
                    Log.d(TAG, "Frost APP found");
                return true;
            }
        }
        return false;
    }

    /**
     * Reads ota_level from the first row of the content provider. Any exception, including a
     * missing provider or an empty cursor, yields false. Levels above the threshold count, so 4 is
     * true and 3 is false.
     */
    public boolean isIbetaUser() {
          int level;
          try {
              final Cursor cursor = mContext.getContentResolver().query(
                      IBETA_PERMISSIONS_URI, OTA_LEVEL_PROJECTION, null, null, null);
              try {
                  cursor.moveToFirst();
                  level = cursor.getInt(OTA_LEVEL_INDEX);
              } finally {
                  cursor.close();
              }

              if (DBG)
                Log.d(TAG, "isIbetaUser: " + level);

          } catch (Exception e) {
              if (DBG)
                  Log.d(TAG, "isIbetaUser: exception");
              return false;
          }

          if (level > IBETA_THRESHOLD) {
              return true;
          } else {
              return false;
          }
    }

    /**
     * On a user build for a non-beta device, logging is forced off. Otherwise the global setting
     * decides, defaulting to 1, and any value other than 1 writes "disable". A failed write is
     * silently ignored.
     */
    public void updateNvCapLogging() {

          int nvCapLoggingEnabled = 0;
          String build = SystemProperties.get("ro.build.type");
          boolean userBuild = build.equals("user");

          if (!isIbetaUser() && userBuild) {
              nvCapLoggingEnabled = 0;
          } else {
              nvCapLoggingEnabled = Settings.Global.getInt(mContext.getContentResolver(),
                                                   "wifi_nvcap_logging_enabled", 1);
          }

          PrintWriter outStream = null;
          FileOutputStream fos = null;
          try {
              fos = new FileOutputStream(SYSFS_WIFI_LOGGING);
              outStream = new FastPrintWriter(fos);
              String logcmd = (nvCapLoggingEnabled == 1)?"enable":"disable";
              outStream.println(logcmd);
          } catch (Exception e) {
          } finally {
              if (outStream != null) {
                  outStream.close();
              }
          }
    }

    /**
     * Expects native output of the form "MaxLinkSpeed 866" and returns 866. Any other first token,
     * or fewer than two tokens, returns -1.
     */
    public int getMaxLinkSpeed() {
        String maxSpeedStr = mNvWifiNative.getMaxLinkSpeed();
        Log.d(TAG, "Max Speed String:" + maxSpeedStr);

        if (maxSpeedStr != null) {
            String[] prop = maxSpeedStr.split(" ");
            if (prop.length < 2)
                return -1;
            if (prop[0].equals("MaxLinkSpeed")) {
                int maxSpeed = Integer.parseInt(prop[1]);
                if (DBG)
                    Log.d(TAG, "Max Speed: " + maxSpeed);
                return maxSpeed;
            }
        }
        return -1;
    }

    // Restarts the supplicant so that new driver properties are used
    public void resetSupplicant() {
        Log.d(TAG, "Restart Supplicant");
        mWifiStateMachine.setSupplicantRunning(false);
        mWifiStateMachine.setSupplicantRunning(true);
    }
}
