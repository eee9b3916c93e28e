/*
 * Builds the log text "bleSIDs = 0x…, DeviceId = …" from a stored bitmask and device, deferring
 * the string work until get() is called.
 */
package app.ble;

import ble.device.BleDeviceState;

import java.util.function.Supplier;

public final class BleSidLogSupplier
    implements Supplier {
    public final int kind;
    public final int bleSids;
    public final BleDeviceState device;

    public BleSidLogSupplier(int bleSids, BleDeviceState device, int kind) {
        this.kind = kind;
        this.bleSids = bleSids;
        this.device = device;
    }

    @Override
    public final Object get() {
        // Every kind value yields the same text: case 0 and the code after the switch build
        // identical strings.
        switch (kind) {
            case 0: {
                StringBuilder builder = new StringBuilder().append("bleSIDs = 0x");
                // BleHelpers receives the builder holding the prefix plus the ", DeviceId = "
                // separator, and the device id is appended only after it returns.
                BleHelpers.appendHexAndText(
                    this.bleSids,
                    builder,
                    ", DeviceId = ");
                return builder.append(this.device.deviceId).toString();
            }
            default:
                break;
        }
        StringBuilder builder = new StringBuilder().append("bleSIDs = 0x");
        BleHelpers.appendHexAndText(
            this.bleSids,
            builder,
            ", DeviceId = ");
        return builder.append(this.device.deviceId).toString();
    }

}
