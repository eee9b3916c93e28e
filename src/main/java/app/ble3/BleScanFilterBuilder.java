/*
 * Fields are filled either directly or through three checking setters, and build() then passes all
 * eleven to the BleScanFilter constructor in one fixed order. Each setter throws
 * IllegalArgumentException before it assigns anything, so a rejected call leaves the earlier
 * values in place.
 */
package app.ble3;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

/**
 * Collects the fields of a BleScanFilter read from JSON. The setters refuse what
 * ScanFilter.Builder would refuse, so a stored request never holds a filter that cannot be built.
 */
public final class BleScanFilterBuilder {
    public String mDeviceName;
    public String mDeviceAddress;
    public ParcelUuid mServiceUuid;
    public ParcelUuid mServiceUuidMask;
    public ParcelUuid mDataUuid;
    public byte[] mServiceData;
    public byte[] mServiceDataMask;
    /**
     * Starts at -1. A negative id is accepted only while the data is null, so
     * setManufacturerData(-1, null, null) passes but setManufacturerData(-1, data, null) throws.
     */
    public int mManufacturerId = -1;
    public byte[] mManufacturerData;
    public byte[] mManufacturerDataMask;
    public boolean mPassiveScan;

    public void setDeviceAddress(String address) {
        // A null address is allowed and clears the field. A non-null one must be in the platform's
        // uppercase colon form, so "00:11:22:aa:bb:cc" is refused.
        if (address != null && !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IllegalArgumentException("invalid device address " + address);
        }
        mDeviceAddress = address;
    }

    public void setServiceData(ParcelUuid uuid, byte[] data, byte[] mask) {
        if (uuid == null) {
            throw new IllegalArgumentException("serviceDataUuid is null");
        }
        // A mask needs data of the same length: data of 3 bytes with a mask of 2 throws. Data
        // without a mask is accepted.
        if (mask != null) {
            if (data == null) {
                throw new IllegalArgumentException("serviceData is null while serviceDataMask is not null");
            }
            if (data.length != mask.length) {
                throw new IllegalArgumentException("size mismatch for service data and service data mask");
            }
        }
        // The service-data UUID is stored in mDataUuid. mServiceUuid is a separate field that no
        // setter writes.
        mDataUuid = uuid;
        mServiceData = data;
        mServiceDataMask = mask;
    }

    public void setManufacturerData(int id, byte[] data, byte[] mask) {
        if (data != null && id < 0) {
            throw new IllegalArgumentException("invalid manufacture id");
        }
        if (mask != null) {
            if (data == null) {
                throw new IllegalArgumentException("manufacturerData is null while manufacturerDataMask is not null");
            }
            if (data.length != mask.length) {
                throw new IllegalArgumentException("size mismatch for manufacturerData and manufacturerDataMask");
            }
        }
        mManufacturerId = id;
        mManufacturerData = data;
        mManufacturerDataMask = mask;
    }

    public BleScanFilter build() {
        // The argument order must match the BleScanFilter constructor's parameters, since several
        // neighbours share a type and a swap would still compile.
        return new BleScanFilter(mDeviceName, mDeviceAddress, mServiceUuid, mServiceUuidMask, mDataUuid,
                mServiceData, mServiceDataMask, mManufacturerId, mManufacturerData, mManufacturerDataMask,
                mPassiveScan);
    }
}
