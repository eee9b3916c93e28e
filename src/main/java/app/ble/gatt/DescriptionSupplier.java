/*
 * Builds a log description of a messaging device on demand. Mode 0 gives the logged name, then ",
 * 0x" and the device's bleSid in hex; any other mode gives the logged name alone.
 */
package app.ble.gatt;

import app.ble.BleHelpers;

import ble.device.MessagingDevice;

import java.util.function.Supplier;

import logging.Logger;

public final class DescriptionSupplier implements Supplier {
    public final int mode;
    public final MessagingDevice source;

    public DescriptionSupplier(MessagingDevice device, int mode) {
        this.mode = mode;
        this.source = device;
    }

    @Override
    public final Object get() {
        MessagingDevice device = this.source;
        switch (this.mode) {
            case 0: {
                StringBuilder sb = new StringBuilder();
                sb.append(Logger.toLogString(device.name));
                sb.append(", 0x");
                // The supplied value is whatever appendHex returns after writing bleSid into the
                // builder.
                return BleHelpers.appendHex(device.bleSid, sb);
            }
            default:
                return Logger.toLogString(device.name);
        }
    }
}
