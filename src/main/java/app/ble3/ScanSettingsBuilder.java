/*
 * Collects scan setting values. The setters range-check mode and RSSI, and build checks mode
 * against timeout; each throws IllegalArgumentException when a check fails.
 */
package app.ble3;

public final class ScanSettingsBuilder {
    public int scanMode;
    public int rssi;
    public int timeout;
    /**
     * timeout and phy have no setter and are assigned directly by callers.
     */
    public int phy;

    public void setScanMode(int scanMode) {
        if (scanMode < 0
                || scanMode > 3) {
            throw new IllegalArgumentException(
                    "parameter is out of range of spec, scanMode: " + scanMode);
        } else {
            this.scanMode = scanMode;
        }
    }

    public void setRssi(int rssi) {
        if (rssi < -128 || rssi > 20) {
            throw new IllegalArgumentException(
                    "parameter is out of range of spec, rssi: " + rssi);
        } else {
            this.rssi = rssi;
        }
    }

    public BleScanSettings build() {
        // Mode 0 accepts any timeout; a higher mode needs a nonzero timeout not above 3600000.
        // Example: mode 2 with 30000 passes, while mode 2 with 0 throws.
        if (this.scanMode > 0 && (this.timeout == 0 || this.timeout > 3600000)) {
            throw new IllegalArgumentException(
                    "scanMode is too strong to perform a long timeout set scan");
        } else {
            return new BleScanSettings(this.scanMode, this.rssi, this.timeout, this.phy);
        }
    }
}
