/*
 * Builds log text for one device each time get() is called. Kind 0 reports a disconnect and
 * removal, kind 1 a kept device with masked address, id and connInterval, and any other kind the
 * disconnection of the eldest device.
 */
package app.bluetooth.subscriber;

import java.util.function.Supplier;

import app.ble.BleHelpers;
import ble.device.BleDeviceState;
import logging.Logger;

public final class DisconnectMessageSupplier implements Supplier {

    public DisconnectMessageSupplier(BleDeviceState device, int n) {
        this.kind = n;
        this.device = device;
    }

    @Override
    public final Object get() {
        BleDeviceState bleDeviceState = this.device;
        switch (kind) {
            case 0:
                return "Disconnect and remove " + bleDeviceState.deviceId;
            case 1: {
                StringBuilder stringBuilder = new StringBuilder("keep ")
                        .append(Logger.maskAddress(bleDeviceState.getDeviceAddress()))
                        .append(", ")
                        .append(bleDeviceState.deviceId)
                        .append(", trans = 0x");
                // BleHelpers.appendHex adds connInterval after the "0x" prefix, and its return
                // value is what get() yields for kind 1.
                int n = bleDeviceState.connInterval;
                return BleHelpers.appendHex(n, stringBuilder);
            }
            default:
                return "Disconnect the eldest = " + bleDeviceState.deviceId;
        }
    }

    public final BleDeviceState device;
    public final int kind;
}
