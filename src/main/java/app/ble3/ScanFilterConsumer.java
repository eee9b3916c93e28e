/*
 * Fills a ScanFilter.Builder from one optional field of a BleScanFilter. The selector chosen at
 * construction decides which builder call accept makes and which masks it pulls from the filter
 * object.
 */
package app.ble3;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

import java.util.function.Consumer;

public final class ScanFilterConsumer implements Consumer {
    public final int type;
    public final BleScanFilter filterData;
    public final ScanFilter.Builder builder;

    public ScanFilterConsumer(BleScanFilter bleScanFilter, ScanFilter.Builder builder, int type) {
        this.type = type;
        this.filterData = bleScanFilter;
        this.builder = builder;
    }

    /**
     * Type 0 sets the service UUID with mUuidMask, type 1 sets service data under the given UUID,
     * and any other value sets manufacturer data. A value of the wrong runtime type throws
     * ClassCastException.
     */
    @Override
    public final void accept(Object value) {
        switch (this.type) {
            case 0:
                ParcelUuid serviceUuid = (ParcelUuid) value;
                this.builder.setServiceUuid(serviceUuid, this.filterData.mUuidMask);
                return;
            case 1:
                ParcelUuid serviceDataUuid = (ParcelUuid) value;
                this.builder.setServiceData(serviceDataUuid, this.filterData.mServiceData, this.filterData.mServiceDataMask);
                return;
            default:
                byte[] data = (byte[]) value;
                ScanFilter.Builder builder = this.builder;
                BleScanFilter bleScanFilter = this.filterData;
                builder.setManufacturerData(bleScanFilter.mManufacturerId, data, bleScanFilter.mManufacturerDataMask);
                return;
        }
    }
}
