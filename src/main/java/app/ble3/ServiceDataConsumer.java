/*
 * Adds one byte-array payload to an AdvertiseData.Builder. The UUID or manufacturer id it is keyed
 * by is read from the owning BleAdvertiseData when accept runs.
 */
package app.ble3;

import android.bluetooth.le.AdvertiseData;

import java.util.function.Consumer;

public final class ServiceDataConsumer implements Consumer {
    public final int type;
    public final AdvertiseData.Builder builder;
    public final BleAdvertiseData advertiseData;

    public ServiceDataConsumer(BleAdvertiseData bleAdvertiseData, AdvertiseData.Builder builder, int type) {
        this.type = type;
        this.advertiseData = bleAdvertiseData;
        this.builder = builder;
    }

    @Override
    public final void accept(Object value) {
        int type = this.type;
        byte[] data = (byte[]) value;
        // Type 0 adds service data keyed by serviceDataUuid; any other type adds manufacturer data
        // under manufacturerId.
        switch (type) {
            case 0:
                this.builder.addServiceData(this.advertiseData.serviceDataUuid, data);
                return;
            default:
                this.builder.addManufacturerData(this.advertiseData.manufacturerId, data);
                return;
        }
    }
}
