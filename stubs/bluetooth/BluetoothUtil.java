/*
 * Stand-in for the vendor platform's Bluetooth and system wrappers that AOSP lacks: the vendor
 * platform version behind FeatureUtil, the country code, the vendor scan/advertise/P2P options
 * (reached through reflection, absent on AOSP), the LE connection counts and limit. System
 * properties go to the hidden android.os.SystemProperties.
 */
package bluetooth;

import android.app.ActivityThread;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.ParcelUuid;
import android.os.SystemProperties;

import app.wifi.WifiDirectLink;
import app.wifi.WifiP2pActionListener;
import ble.core.BleMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public final class BluetoothUtil {

    /**
     * The vendor platform version (e.g. 150000). 0, the default, is an AOSP host: no vendor
     * feature passes FeatureUtil. The setting "vendor.platform.version" or an assignment by the
     * start or a test sets it before FeatureUtil is first used.
     */
    public static int platformVersion = Integer.getInteger("vendor.platform.version", 0);

    /** The vendor country code ("CHINA" turns off the profile number); empty when unknown. */
    public static String countryCode = System.getProperty("vendor.country.code", "");

    /** The controller's limit of LE connections, which AOSP does not report. */
    public static int maxLeConnections = Integer.getInteger("vendor.bluetooth.max_le_connections", 7);

    private BluetoothUtil() {
    }

    public static String getSystemProperty(String key, String def) {
        String value = SystemProperties.get(key);
        return value == null || value.isEmpty() ? def : value;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    /** BLE is on, the BLE-only states included (STATE_ON or STATE_BLE_ON). */
    public static boolean isBleEnabled(BluetoothAdapter adapter) {
        return adapter != null && adapter.isLeEnabled();
    }

    public static boolean isReady(BluetoothAdapter adapter) {
        return isBleEnabled(adapter);
    }

    public static boolean isAdapterReady(BluetoothAdapter adapter) {
        return isBleEnabled(adapter);
    }

    /** Connected LE links in a role: 1 = slave (our GATT server), 0 = master (our GATT client). */
    public static int getConnectedCount(BluetoothAdapter adapter, int role) {
        Context context = ActivityThread.currentApplication();
        if (adapter == null || context == null) {
            return 0;
        }
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        if (manager == null) {
            return 0;
        }
        List<BluetoothDevice> devices = manager.getConnectedDevices(role == 1 ? BluetoothProfile.GATT_SERVER : BluetoothProfile.GATT);
        return devices == null ? 0 : devices.size();
    }

    public static int getMaxConnections(BluetoothAdapter adapter) {
        return maxLeConnections;
    }

    /** The vendor strict advertising interval; NoSuchMethodError where the platform lacks it. */
    public static AdvertisingSetParameters.Builder enableStrictInterval(AdvertisingSetParameters.Builder builder) {
        invokeVendor(builder, "semSetStrictIntervalEnabled", new Class<?>[]{boolean.class}, true);
        return builder;
    }

    /** The vendor custom scan interval and window (in 0.625 ms units). */
    public static void applyScanOptions(ScanSettings.Builder builder, int interval, int window) {
        invokeVendor(builder, "semSetCustomScanParams", new Class<?>[]{int.class, int.class}, interval, window);
    }

    /** The vendor RSSI threshold of a scan (used with the vendor match mode). */
    public static void setRssiThreshold(ScanSettings.Builder builder, int rssi) {
        invokeVendor(builder, "semSetRssiThreshold", new Class<?>[]{int.class}, rssi);
    }

    /** The vendor scan option that reports only the service UUID's peers; AOSP scans without it. */
    public static void setScanUuid(ScanSettings.Builder builder, ParcelUuid uuid) {
        try {
            invokeVendor(builder, "semSetUuid", new Class<?>[]{ParcelUuid.class}, uuid);
        } catch (NoSuchMethodError e) {
            // no vendor option on this platform
        }
    }

    /**
     * Discovers Wi-Fi P2P peers on one channel. The caller (WifiDirectLink.startScan) hands in its
     * link wrapped in a BleMessage: the discovery runs on the link's own manager and P2P channel,
     * and the link hears the result as it does for a discovery on a specific frequency (success
     * marks it discovering, so that its stop stops the discovery). Anything else is not a caller
     * this knows: nothing runs. Without the vendor call the platform's own discovery runs on all
     * channels.
     */
    public static void discoverOnChannel(Context context, int channel, Object listener) {
        if (!(listener instanceof BleMessage message && message.delegate instanceof WifiDirectLink link)
                || link.p2pManager == null || link.channel == null) {
            return;
        }
        WifiP2pManager.ActionListener answer = new WifiP2pActionListener(link, 3);
        try {
            invokeVendor(link.p2pManager, "semDiscoverPeersOnChannel",
                    new Class<?>[]{WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class},
                    link.channel, channel, answer);
        } catch (NoSuchMethodError e) {
            link.p2pManager.discoverPeers(link.channel, answer);
        }
    }

    private static Object invokeVendor(Object target, String name, Class<?>[] types, Object... args) {
        Method method;
        try {
            method = target.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(name);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
