/*
 * Wraps one BluetoothLeScanner, a caller's ScanCallback and a log tag. startScan2 gets the scanner
 * from the default adapter on first use and caches it, then starts a filtered scan with the stored
 * callback. stopScan2 stops the scan with that same callback, which is how the platform identifies
 * the running scan. Both methods read the scanning flag to refuse a second start or skip a stop,
 * so the flag changes only after the platform call returns normally.
 */
package ble;

import app.ble.BleHelpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;

import logging.Logger;
import bluetooth.BluetoothUtil;

public class BleScanner {
    public Object callback;
    public Object tag;
    public Object scanner;
    public boolean scanning;

    public BleScanner(String tag, ScanCallback callback) {
        this.callback = callback;
        this.tag = makeTag(tag);
    }

    /**
     * Builds the log tag from the given name with concat3 and logs the creation under it; the
     * constructor stores the result as the tag.
     */
    public static String makeTag(String tag) {
        String t2 = BleHelpers.concat3("BleScanner(", tag, ")");
        Logger.notice(t2, "BleScanner", "Create (" + tag + ")");
        return t2;
    }

    // Compares the current counters with the previous states: 1 = turned on, 2 = turned off, 0 = unchanged.
    public int[] diffStates() throws CloneNotSupportedException {
        synchronized (this) {
            // Returns null unless the scanning flag is set, and clears the flag after one
            // comparison, so a repeat call returns null until the flag is set again.
            if (!this.scanning) {
                return null;
            }
            int i2 = 0;
            for (long prevState : (long[]) this.tag) {
                boolean state = prevState > 0;
                if (state != ((boolean[]) this.scanner)[i2]) {
                    ((int[]) this.callback)[i2] = state ? 1 : 2;
                } else {
                    ((int[]) this.callback)[i2] = 0;
                }
                ((boolean[]) this.scanner)[i2] = state;
                i2++;
            }
            this.scanning = false;
            // The caller gets a copy, so later calls don't change an array it already holds.
            return ((int[]) this.callback).clone();
        }
    }

    public boolean startScan2(ArrayList filters, ScanSettings settings, String tag) {
        String t2 = (String) this.tag;
        // A failed lookup leaves scanner null, so the next call tries again; a null adapter, or
        // one that BluetoothUtil reports as not ready, gives no scanner.
        if (this.scanner == null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothLeScanner created;
            if (adapter != null && BluetoothUtil.isAdapterReady(adapter)) {
                created = adapter.getBluetoothLeScanner();
            } else {
                created = null;
            }
            this.scanner = created;
            if (created == null) {
                Logger.warn(t2, "createScanner", "getBluetoothLeScanner fail");
                return false;
            }
            Logger.debug(t2, "createScanner", "scanner is created");
        }
        if (this.scanning) {
            Logger.warn(t2, "startScan", "already scanning");
            return false;
        }
        // A null or empty filter list is refused, so every scan started here is filtered.
        if (filters == null || filters.isEmpty()) {
            Logger.warn(t2, "startScan", "filter is empty");
            return false;
        }
        Logger.info(t2, "startScan - t", tag);
        try {
            ((BluetoothLeScanner) this.scanner).startScan(filters, settings, (ScanCallback) this.callback);
            this.scanning = true;
            return true;
        } catch (Exception e2) {
            Logger.error(t2, "startScan", "Exception : " + e2.getMessage());
            return false;
        }
    }

    public ScanSettings.Builder createSettings(int interval, int window) {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        try {
            builder.setScanMode(100);
            BluetoothUtil.applyScanOptions(builder, interval, window);
        } catch (Exception e2) {
            Logger.fault((String) this.tag, "getCustomBuilder", "RuntimeException : " + e2.getMessage());
        }
        return builder;
    }

    public boolean stopScan2() {
        String t2 = (String) this.tag;
        if (this.scanner == null) {
            Logger.debug(t2, "stopScan", "ignore - no scanner");
            return false;
        }
        // Not scanning counts as already stopped and returns true; only a missing scanner or a
        // throwing stopScan returns false, and the throwing case leaves scanning true.
        if (!this.scanning) {
            Logger.debug(t2, "stopScan", "ignore - not started");
            return true;
        }
        Logger.info(t2, "stopScan", "stop");
        try {
            ((BluetoothLeScanner) this.scanner).stopScan((ScanCallback) this.callback);
            this.scanning = false;
            return true;
        } catch (Exception e2) {
            Logger.severe(t2, "stopScan", "Exception : " + e2.getMessage());
            return false;
        }
    }

    public BleScanner() {
    }
}
