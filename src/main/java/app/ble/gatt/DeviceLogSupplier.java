/*
 * Lazily builds a log string for a PayloadHolder. Variant 0 gives the masked tag, then ", 0x" and
 * the type appended as hex by BleHelpers.appendHex; any other variant gives only the masked tag.
 */
package app.ble.gatt;

import app.ble.BleHelpers;
import request.PayloadHolder;
import logging.Logger;

import java.util.function.Supplier;

public final class DeviceLogSupplier implements Supplier {
    public final int variant;
    public final PayloadHolder entry;

    public DeviceLogSupplier(PayloadHolder entry, int variant) {
        this.variant = variant;
        this.entry = entry;
    }

    @Override
    public final Object get() {
        PayloadHolder entry = this.entry;
        switch (variant) {
            case 0:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(Logger.maskAddress(entry.tag));
                stringBuilder.append(", 0x");
                return BleHelpers.appendHex(entry.type, stringBuilder);
            default:
                return Logger.maskAddress(entry.tag);
        }
    }
}
