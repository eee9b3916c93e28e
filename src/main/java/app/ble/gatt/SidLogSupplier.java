/*
 * Lazily formats a transfer summary: the sid in hex, the masked address, and the lengths of the
 * auth and UWB data.
 */
package app.ble.gatt;

import logging.Logger;

import java.util.function.Supplier;

public final class SidLogSupplier implements Supplier {
    public final int variant;
    public final int sid;
    public final String address;
    public final byte[] authData;
    public final byte[] uwbData;

    public SidLogSupplier(
            int sid,
            String address,
            byte[] authData,
            byte[] uwbData,
            int variant) {
        this.variant = variant;
        this.sid = sid;
        this.address = address;
        this.authData = authData;
        this.uwbData = uwbData;
    }

    @Override
    public final Object get() {
        byte[] uwbData = this.uwbData;
        byte[] authData = this.authData;
        String address = this.address;
        int sid = this.sid;
        // Both branches return the same text. For example, sid 26 with 10 auth bytes and 4 UWB
        // bytes gives "bleSID = 0x1a, <masked>, authLen = 10, uwbLen = 4", and a null authData
        // shows authLen = 0.
        switch (variant) {
            case 0:
                return "bleSID = 0x" + Integer.toHexString(sid)
                        + ", "
                        + Logger.maskAddress(address)
                        + ", authLen = "
                        + (authData != null ? authData.length : 0)
                        + ", uwbLen = "
                        + uwbData.length;
            default:
                return "bleSID = 0x" + Integer.toHexString(sid)
                        + ", "
                        + Logger.maskAddress(address)
                        + ", authLen = "
                        + (authData != null ? authData.length : 0)
                        + ", uwbLen = "
                        + uwbData.length;
        }
    }
}
