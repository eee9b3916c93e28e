/*
 * Holds the criteria of one BLE scan filter and turns them into a platform ScanFilter. Instances
 * come from explicit arguments, from a Bundle using ble_Scan_* keys, or from a JSON string checked
 * through BleScanFilterBuilder; bad JSON input yields null. toScanFilter copies only the non-null
 * criteria and reaches the passive-scan option and the IRK-based address setter by reflection,
 * gated on BundleParcelHelper.sdkVersion(). toString always shows the UUIDs and the passive flag,
 * but adds data, ids, address, IRK and name only when DebugFlags.enabled.
 */
package app.ble3;

import android.bluetooth.le.ScanFilter;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import app.ble.BleHelpers;
import app.debug.Base64Codec;
import app.debug.DebugFlags;
import app.util.BundleParcelHelper;

public final class BleScanFilter {
    public final String mDeviceName;
    public final String mDeviceAddress;
    public ParcelUuid mUuid;
    public ParcelUuid mUuidMask;
    public final byte[] mManufacturerData;
    public final byte[] mManufacturerDataMask;
    public ParcelUuid mDataUuid;
    public final byte[] mServiceData;
    public final byte[] mServiceDataMask;
    /**
     * fromJsonString's builder starts this at -1, the Bundle constructor reads 0 for a missing
     * key, and toString treats only -1 as unset.
     */
    public final int mManufacturerId;
    public final boolean mPassiveScan;
    public final int mAddressType;
    public final byte[] mIrk;

    /**
     * Stores the arguments without validation; the arrays are kept by reference, so later changes
     * by the caller show through.
     */
    public BleScanFilter(String name, String address, ParcelUuid uuid,
            ParcelUuid uuidMask, ParcelUuid dataUuid,
            byte[] serviceData, byte[] serviceDataMask,
            int manufacturerId, byte[] manufacturerData, byte[] manufacturerDataMask, boolean passiveScan) {
        mDeviceName = name;
        mDeviceAddress = address;
        mUuid = uuid;
        mUuidMask = uuidMask;
        mDataUuid = dataUuid;
        mServiceData = serviceData;
        mServiceDataMask = serviceDataMask;
        mManufacturerId = manufacturerId;
        mManufacturerData = manufacturerData;
        mManufacturerDataMask = manufacturerDataMask;
        mPassiveScan = passiveScan;
        // With no address type or IRK, toScanFilter always takes the plain setDeviceAddress path
        // for filters built here.
        mAddressType = 0;
        mIrk = null;
    }

    /**
     * Absent keys leave strings, UUIDs and arrays null, ints 0 and the passive flag false. A
     * malformed UUID string makes ParcelUuid.fromString throw IllegalArgumentException out of this
     * constructor, since nothing here catches it.
     */
    public BleScanFilter(Bundle bundle) {
        mDeviceName = bundle.getString("ble_Scan_DeviceName");
        mDeviceAddress = bundle.getString("ble_Scan_DeviceAddr");

        String str = bundle.getString("ble_Scan_Uuid");
        if (str != null) {
            mUuid = ParcelUuid.fromString(str);
        }

        str = bundle.getString("ble_Scan_UuidMask");
        if (str != null) {
            mUuidMask = ParcelUuid.fromString(str);
        }

        str = bundle.getString("ble_Scan_DataUuid");
        if (str != null) {
            mDataUuid = ParcelUuid.fromString(str);
        }

        mServiceData = bundle.getByteArray("ble_Scan_SData");
        mServiceDataMask = bundle.getByteArray("ble_Scan_SDataMask");
        mManufacturerId = bundle.getInt("ble_Scan_Mf_Id");
        mManufacturerData = bundle.getByteArray("ble_Scan_Mf_Data");
        mManufacturerDataMask = bundle.getByteArray("ble_Scan_Mf_DataMask");
        mPassiveScan = bundle.getBoolean("ble_Scan_passiveScan");

        mAddressType = bundle.getInt("ble_Scan_AddressType");
        mIrk = bundle.getByteArray("ble_Scan_IRK");
    }

    /**
     * Builds a filter from a JSON object string; returns null when the input is invalid.
     */
    public static BleScanFilter fromJsonString(String json) {
        // A JSONException from malformed JSON or a value of the wrong type, and an
        // IllegalArgumentException such as ParcelUuid.fromString rejecting a UUID, both end in the
        // catch below.
        try {
            BleScanFilterBuilder builder = new BleScanFilterBuilder();
            // -1 means no manufacturer id; only a JSON value of 0 or more enables the manufacturer
            // criteria further down.
            int manufacturerId = -1;
            builder.mManufacturerId = -1;
            JSONObject jo = new JSONObject(json);

            // Every key is optional and is read only when present, so absent keys leave the
            // builder's defaults untouched.
            if (jo.has("ble_Scan_DeviceName")) {
                builder.mDeviceName = jo.getString("ble_Scan_DeviceName");
            }

            if (jo.has("ble_Scan_DeviceAddr")) {
                builder.setDeviceAddress(jo.getString("ble_Scan_DeviceAddr"));
            }

            ParcelUuid uuid = null;
            ParcelUuid uuidMask = null;
            if (jo.has("ble_Scan_Uuid")) {
                uuid = ParcelUuid.fromString(jo.getString("ble_Scan_Uuid"));
            }

            if (jo.has("ble_Scan_UuidMask")) {
                uuidMask = ParcelUuid.fromString(jo.getString("ble_Scan_UuidMask"));
            }

            // A mask is used only together with a UUID; ble_Scan_UuidMask without ble_Scan_Uuid is
            // dropped.
            if (uuid != null) {
                if (uuidMask != null) {
                    builder.mServiceUuid = uuid;
                    builder.mServiceUuidMask = uuidMask;
                } else {
                    builder.mServiceUuid = uuid;
                    builder.mServiceUuidMask = null;
                }
            }

            ParcelUuid dataUuid = null;
            byte[] data = null;
            byte[] dataMask = null;

            if (jo.has("ble_Scan_DataUuid")) {
                dataUuid = ParcelUuid.fromString(jo.getString("ble_Scan_DataUuid"));
            }

            if (jo.has("ble_Scan_SData")) {
                data = Base64Codec.decode(jo.getString("ble_Scan_SData"));
            }

            if (jo.has("ble_Scan_SDataMask")) {
                dataMask = Base64Codec.decode(jo.getString("ble_Scan_SDataMask"));
            }

            // Service data and its mask are ignored without ble_Scan_DataUuid. With a mask, the
            // builder's setServiceData takes all three; without one, the fields are assigned
            // directly, so the data may even be null.
            if (dataUuid != null) {
                if (dataMask != null) {
                    builder.setServiceData(dataUuid, data, dataMask);
                } else {
                    builder.mDataUuid = dataUuid;
                    builder.mServiceData = data;
                    builder.mServiceDataMask = null;
                }
            }

            byte[] mfData = null;
            byte[] mfDataMask = null;
            if (jo.has("ble_Scan_Mf_Id")) {
                manufacturerId = jo.getInt("ble_Scan_Mf_Id");
            }

            if (jo.has("ble_Scan_Mf_Data")) {
                mfData = Base64Codec.decode(jo.getString("ble_Scan_Mf_Data"));
            }

            if (jo.has("ble_Scan_Mf_DataMask")) {
                mfDataMask = Base64Codec.decode(jo.getString("ble_Scan_Mf_DataMask"));
            }

            // Manufacturer data and mask count only when ble_Scan_Mf_Id is present and at least 0.
            // Example: id 5 with ble_Scan_Mf_Data but no mask sets id 5, that data and a null
            // mask; the same data with id -3 is dropped.
            if (manufacturerId >= 0) {
                if (mfDataMask != null) {
                    builder.setManufacturerData(manufacturerId, mfData, mfDataMask);
                } else {
                    if (mfData != null) {
                        if (manufacturerId < 0) {
                            throw new IllegalArgumentException("invalid manufacture id");
                        }
                    }
                    builder.mManufacturerId = manufacturerId;
                    builder.mManufacturerData = mfData;
                    builder.mManufacturerDataMask = null;
                }
            }

            // Only the key's presence counts: a value of false still turns passive scanning on.
            if (jo.has("ble_Scan_passiveScan")) {
                builder.mPassiveScan = true;
            }

            return builder.build();

        } catch (JSONException|IllegalArgumentException e) {
            DebugFlags.log("BleScanFilter", "BleScanFilter - ", e.getMessage());
        }
        return null;
    }

    /**
     * Sets only the criteria that are present, so a filter with everything null builds a
     * ScanFilter with no conditions. An IllegalArgumentException from ScanFilter.Builder, for
     * example for a bad address or a mismatched mask length, is not caught.
     */
    public ScanFilter toScanFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Each mask is applied only alongside its UUID, and is passed through even when null.
        Optional.ofNullable(mUuid).ifPresent(uuid -> builder.setServiceUuid(uuid, mUuidMask));
        Optional.ofNullable(mDataUuid).ifPresent(
                dataUuid -> builder.setServiceData(dataUuid, mServiceData, mServiceDataMask));
        // Manufacturer criteria hinge on the data array, not the id: with null data the id is
        // never applied.
        Optional.ofNullable(mManufacturerData).ifPresent(
                data -> builder.setManufacturerData(mManufacturerId, data, mManufacturerDataMask));
        Optional.ofNullable(mDeviceName).ifPresent(builder::setDeviceName);

        // Below sdkVersion() 30, mPassiveScan is not acted on at all.
        if (BundleParcelHelper.sdkVersion() >= 30) {
            if (mPassiveScan) {
                // The vendor passive-scan option is looked up by reflection, as setDeviceAddress
                // with an IRK is below; without it the filter scans actively.
                try {
                    builder.getClass().getMethod("semEnablePassiveScan").invoke(builder);
                } catch (Exception e) {
                    DebugFlags.logError("BleScanFilter", "semEnablePassiveScan : ", "Exception : " + e.getMessage());
                }
            }
        }

        // With no IRK, the plain address is set. With an IRK, the address goes only through the
        // three-argument setDeviceAddress found by reflection, and only when sdkVersion() is above
        // 30; at 30 or below, such a filter gets no address criterion.
        String deviceAddress = mDeviceAddress;
        byte[] irk = mIrk;
        if (irk == null) {
            Optional.ofNullable(deviceAddress).ifPresent(builder::setDeviceAddress);
        }

        if (BundleParcelHelper.sdkVersion() > 30 && irk != null && deviceAddress != null) {
            int addrType = mAddressType;
            try {
                // getMethod sees only public methods; when the method is missing or invoke fails,
                // the exception is logged and the filter is built without any address.
                Method method = builder.getClass().getMethod("setDeviceAddress", String.class, int.class, byte[].class);
                String tag = "addressType = " + addrType;
                // logging failures are ignored
                try {
                    Log.d(DebugFlags.tagPrefix + "BleScanFilter", "setDeviceAddressWithIrk :  - " + tag);
                } catch (NullPointerException ignored) {
                }
                method.invoke(builder, deviceAddress, addrType, irk);
            } catch (Exception e) {
                DebugFlags.logError("BleScanFilter", "setDeviceAddressWithIrk : ", "Exception : " + e.getMessage());
            }
        }
        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("BleScanFilter{");

        sb.append(mUuid != null ? "SUuid=" + mUuid : "");
        sb.append(mUuidMask != null ? ", SUuidMask=" + mUuidMask : "");

        sb.append(mPassiveScan ? ", Passive=true" : "");

        sb.append(mDataUuid != null ? ", SDUuid=" + mDataUuid : "");

        if (DebugFlags.enabled) {
            sb.append(mServiceData != null ? ", SD=".concat(Base64Codec.encode(mServiceData)) : "");
            sb.append(mServiceDataMask != null ? ", SDMask=".concat(Base64Codec.encode(mServiceDataMask)) : "");
            // A Bundle-built filter lacking the id key holds 0, so its id is still printed here.
            sb.append(mManufacturerId != -1 ? BleHelpers.appendHex(mManufacturerId, new StringBuilder(", MId=")) : "");
            sb.append(mManufacturerData != null ? ", MD=".concat(Base64Codec.encode(mManufacturerData)) : "");
            sb.append(mManufacturerDataMask != null ? ", MDMask=".concat(Base64Codec.encode(mManufacturerDataMask)) : "");
            // The address type is printed only when an address is present.
            sb.append(mDeviceAddress != null ? ", Addr=" + mDeviceAddress + ", AddrType=" + mAddressType :"");
            sb.append(mIrk != null ? ", Irk=".concat(Base64Codec.encode(mIrk)) : "");
            sb.append(mDeviceName != null ? ", Name=" + mDeviceName : "");
        }

        sb.append("}");
        return sb.toString();
    }
}
