/*
 * Predicate whose kind picks the test: kind 0 passes BleDeviceState entries whose featureBytes
 * hold more than one byte, and any other kind passes AdvertiseEntry objects whose legacy flag is
 * set.
 */
package app.bluetooth.subscriber;

import app.ble.callbacks.AdvertiseEntry;
import ble.device.BleDeviceState;

import java.util.function.Predicate;

public final class DeviceFilter implements Predicate {
    public final int kind;

    public DeviceFilter(int i) {
        this.kind = i;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((BleDeviceState) obj).featureBytes.length > 1;
            default:
                return ((AdvertiseEntry) obj).legacy;
        }
    }
}
