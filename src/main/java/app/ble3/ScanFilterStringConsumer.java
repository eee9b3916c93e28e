/*
 * Applies one string value to a ScanFilter.Builder, choosing the field by a selector fixed at
 * construction.
 */
package app.ble3;

import android.bluetooth.le.ScanFilter;

import java.util.function.Consumer;

public final class ScanFilterStringConsumer implements Consumer {
    public final int type;
    public final ScanFilter.Builder builder;

    public ScanFilterStringConsumer(ScanFilter.Builder builder, int type) {
        this.type = type;
        this.builder = builder;
    }

    @Override
    public final void accept(Object value) {
        int type = this.type;
        ScanFilter.Builder builder = this.builder;
        String text = (String) value;
        // Type 0 sets the device name; every other type sets the device address.
        switch (type) {
            case 0:
                builder.setDeviceName(text);
                return;
            default:
                builder.setDeviceAddress(text);
                return;
        }
    }
}
