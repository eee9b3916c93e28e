/*
 * Holds advertising settings (interval, TX power level, connectability, timeout, custom TX power)
 * read from a Bundle or filled with defaults, and prints them with toString.
 */
package app.ble3;

import android.os.Bundle;

public final class BleAdvertiseSettings {
    public final int interval;
    public final int txPower;
    public final boolean connectable;
    public final int timeout;
    public final int customTxPower;

    /**
     * These defaults differ from the Bundle fallbacks below: here connectable is true and
     * customTxPower is -51.
     */
    public BleAdvertiseSettings() {
        this.interval = 2;
        this.txPower = 2;
        this.connectable = true;
        this.timeout = 30000;
        this.customTxPower = -51;
    }

    public BleAdvertiseSettings(Bundle bundle) {
        this.interval = bundle.getInt("ble_AdvInterval", 2);
        this.txPower = bundle.getInt("ble_AdvTxPower", 2);
        // An absent key gives false, unlike the no-arg default of true.
        this.connectable = bundle.getBoolean("ble_AdvConn", false);
        this.timeout = bundle.getInt("timeout", 30000);
        this.customTxPower = bundle.getInt("customTxPower", 0);
    }

    @Override
    public final String toString() {
        return "BleAdvertiseSettings{interval=" + this.interval + ", TxPower=" + this.txPower + ", isConnectable=" + this.connectable + ", timeout=" + this.timeout + ", customTxPower=" + this.customTxPower + "}";
    }
}
