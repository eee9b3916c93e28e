/*
 * Holds BLE scan settings: mode, RSSI threshold, timeout, PHY, and a scan window and interval.
 * They come from explicit values, from a Bundle with fallbacks, or from a JSON string checked
 * through ScanSettingsBuilder; the JSON path returns null on any invalid input.
 */
package app.ble3;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import app.debug.DebugFlags;

public final class BleScanSettings {
    public int scanMode;
    public final int rssi;
    public final int timeout;
    public final int phy;
    public int scanWindow;
    public int scanInterval;

    /**
     * scanWindow and scanInterval stay 0 here, also for settings made by
     * ScanSettingsBuilder.build.
     */
    public BleScanSettings(int scanMode, int rssi, int timeout, int phy) {
        this.scanMode = scanMode;
        this.rssi = rssi;
        this.timeout = timeout;
        this.phy = phy;
    }

    /**
     * Unlike fromJsonString, this constructor applies no range checks to Bundle values.
     */
    public BleScanSettings(Bundle bundle) {
        this.scanMode = bundle.getInt("ble_ScanMode", 0);
        this.rssi = bundle.getInt("ble_ScanRssi", -128);
        this.timeout = bundle.getInt("timeout", 30000);
        this.phy = bundle.getInt("phy", 0);
        this.scanInterval = bundle.getInt("scanInterval", 0);
        this.scanWindow = bundle.getInt("scanWindow", 0);
    }

    public static BleScanSettings fromJsonString(String json) {
        try {
            ScanSettingsBuilder builder = new ScanSettingsBuilder();
            builder.scanMode = 0;
            builder.rssi = -128;
            builder.timeout = 30000;
            JSONObject jo = new JSONObject(json);
            // ble_ScanMode and ble_ScanRssi are required; if either is missing or not a number,
            // getInt throws JSONException and the result is null.
            int scanMode = jo.getInt("ble_ScanMode");
            int rssi = jo.getInt("ble_ScanRssi");
            int phy = 0;
            if (jo.has("phy")) {
                phy = jo.getInt("phy");
            }
            builder.setScanMode(scanMode);
            builder.setRssi(rssi);
            builder.timeout = 0;
            // A phy of 0 or an absent key leaves phy at 0; any other value must be 1, 3 or 255.
            if (phy != 0) {
                if (phy == 1
                        || phy == 3
                        || phy == 255) {
                    builder.phy = phy;
                } else {
                    throw new IllegalArgumentException("invalid phy value");
                }
            }
            // Example: {"ble_ScanMode":0,"ble_ScanRssi":-70} yields mode 0, rssi -70, timeout 0
            // and phy 0.
            BleScanSettings settings = builder.build();
            return settings;
        } catch (JSONException|IllegalArgumentException e) {
            DebugFlags.log("BleScanSettings", "BleScanSettings - ", e.getMessage());
        }
        return null;
    }

    public int getPhy() {
        return this.phy;
    }

    public int getRssi() {
        return this.rssi;
    }

    @Override
    public String toString() {
        return "BleScanSettings{mode=" + this.scanMode + ", rssi=" + this.rssi + ", timeout=" + this.timeout + ", phy =" + this.phy + "}";
    }
}
