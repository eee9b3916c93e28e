/*
 * Holds one BA scan request as a timed entry. It keeps separate filter lists for screen-on and
 * screen-off, a scan-timing policy for each, and the BleScanner that BaScanManager assigns to it.
 * startScan builds platform ScanSettings from the explicit settings or the policy for the current
 * screen state, then starts the scanner with the matching filters. Scan failures go back to the
 * IBleScanCallback target.
 */
package app.ble.callbacks;

import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.RemoteException;

import java.util.ArrayList;

import alarm.TimedEntry;
import app.ble.DebugMessageSupplier;
import app.ble3.BleScanSettings;
import app.ble3.IBleScanCallback;
import ble.BleScanner;
import bluetooth.BluetoothUtil;
import filter.ScanFilterWrapper;
import logging.Logger;
import scan.ScanPolicy;

public final class BaScanEntry extends TimedEntry {
    /**
     * Set on the scan settings only for entries with code 37 on API level 33 or higher.
     */
    public static final ParcelUuid SERVICE_UUID = ParcelUuid.fromString("EDFEC62E-9910-0BAC-5242-000080000000");
    public final ArrayList filters;
    /**
     * Used instead of filters when startScan is called with screenOn false.
     */
    public final ArrayList screenOffFilters;
    public BleScanner scanner;
    public final BleScanSettings scanSettings;
    public final ScanPolicy screenOffTiming;
    public final ScanPolicy screenOnTiming;
    public final String tag;

    public BaScanEntry(int i, ArrayList onFilters, ArrayList offFilters, BleScanSettings bleScanSettings, IBleScanCallback iBleScanCallback) {
        super(i, bleScanSettings.timeout, iBleScanCallback);
        this.tag = "BAScanCallback(" + i + ")";
        this.filters = onFilters;
        this.screenOffFilters = offFilters;
        this.scanSettings = bleScanSettings;
        int mode = bleScanSettings.scanMode;
        this.screenOnTiming = new ScanPolicy(mode);
        // A scan mode of 0 is replaced by -10 for the screen-off policy only; any other mode is
        // used for both policies.
        this.screenOffTiming = new ScanPolicy(mode == 0 ? -10 : mode);
    }

    public final void notifyScanFailed(int i) {
        try {
            ((IBleScanCallback) this.target).onScanFailed(i);
        } catch (RemoteException e) {
            Logger.error(this.tag, "onScanFailed", "RemoteException : " + e);
        }
    }

    /**
     * Returns false only when no scanner is assigned. Otherwise it returns the scanner's start
     * result, or true without scanning when the filter list for this screen state is empty.
     */
    public final boolean startScan(boolean screenOn) {
        int policyWindow;
        int scanInterval;
        int scanWindow;
        BleScanner bleScanner = this.scanner;
        String logTag = this.tag;
        if (bleScanner == null) {
            Logger.warn(logTag, "startScan", "mScanner is null");
            return false;
        }
        ArrayList screenOnFilters = this.filters;
        ArrayList screenOffFilters = this.screenOffFilters;
        if (screenOn) {
            // An empty list counts as success, so the manager keeps the entry registered without
            // an active scan.
            if (screenOnFilters.isEmpty()) {
                if (Logger.logEnabled) {
                    Logger.debug(logTag, "startScan", "on-ScanFilter is empty");
                }
                return true;
            }
        } else if (screenOffFilters.isEmpty()) {
            if (Logger.logEnabled) {
                Logger.debug(logTag, "startScan", "off-ScanFilter is empty");
            }
            return true;
        }
        BleScanSettings bleScanSettings = this.scanSettings;
        // A nonzero explicit interval wins, and the explicit window is used with it. With interval
        // 0, both values come from the policy for the screen state.
        if (bleScanSettings.scanInterval != 0) {
            scanInterval = bleScanSettings.scanInterval;
            scanWindow = bleScanSettings.scanWindow;
        } else {
            if (screenOn) {
                scanInterval = this.screenOnTiming.interval;
                policyWindow = this.screenOnTiming.window;
            } else {
                scanInterval = this.screenOffTiming.interval;
                policyWindow = this.screenOffTiming.window;
            }
            scanWindow = policyWindow;
        }
        // Only the filter list for the current screen state is converted and passed to the
        // scanner.
        ArrayList uwbScanFilters = ScanFilterWrapper.toScanFilters(screenOn ? screenOnFilters : screenOffFilters);
        StringBuilder sb = new StringBuilder();
        // The detail text is filled only when logging is on; otherwise an empty string is passed
        // to startScan2.
        if (Logger.logEnabled) {
            sb.append("interval=");
            sb.append(scanInterval);
            sb.append(", window=");
            sb.append(scanWindow);
            sb.append(", rssi=");
            sb.append(bleScanSettings.rssi);
            sb.append(", phy=");
            sb.append(bleScanSettings.phy);
        }
        BleScanner bleScanner2 = this.scanner;
        ScanSettings.Builder settings = bleScanner2.createSettings(scanInterval, scanWindow);
        // Values of -128 or lower leave RSSI filtering off. For example, -70 sets match mode 101
        // and a -70 threshold.
        if (bleScanSettings.getRssi() > -128) {
            try {
                settings.setMatchMode(101);
                BluetoothUtil.setRssiThreshold(settings, bleScanSettings.getRssi());
            } catch (RuntimeException e) {
                Logger.error(logTag, "getScanSettings", "RuntimeException : " + e.getMessage());
            }
        }
        // A nonzero PHY turns off legacy-only scanning and sets that PHY.
        if (bleScanSettings.getPhy() != 0) {
            settings.setLegacy(false);
            settings.setPhy(bleScanSettings.getPhy());
        }
        if (getCode() == 37 && Build.VERSION.SDK_INT >= 33) {
            Logger.debugLazy(logTag, "getScanSettings", new DebugMessageSupplier(7, this));
            BluetoothUtil.setScanUuid(settings, SERVICE_UUID);
        }
        ScanSettings build = settings.build();
        return bleScanner2.startScan2(uwbScanFilters, build, sb.toString());
    }

    @Override // alarm.TimedEntry
    public final String toString() {
        StringBuilder sb = new StringBuilder("BAScanCallback{Settings=");
        sb.append(this.scanSettings);
        sb.append(", Callback=");
        sb.append(super.toString());
        // The filter lists are shown only when logging is on.
        if (Logger.logEnabled) {
            sb.append(", ScreenOnFilters=");
            sb.append(Logger.toLogString(ScanFilterWrapper.toScanFilters(this.filters)));
            sb.append(", ScreenOffFilters=");
            sb.append(Logger.toLogString(ScanFilterWrapper.toScanFilters(this.screenOffFilters)));
        }
        sb.append('}');
        return sb.toString();
    }
}
