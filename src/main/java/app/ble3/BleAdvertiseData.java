/*
 * Holds the contents of one BLE advertisement or scan-response payload and turns it into a
 * platform AdvertiseData. The values come from a Bundle or from defaults. buildAdvertiseData hands
 * each non-null part to a builder-bound consumer. ServiceDataConsumer reads serviceDataUuid and
 * manufacturerId back from this object while the builder is being filled, so those fields must be
 * set before the build.
 */
package app.ble3;

import android.bluetooth.le.AdvertiseData;
import android.os.Bundle;
import android.os.ParcelUuid;

import app.debug.Base64Codec;
import app.debug.DebugFlags;

import java.util.Optional;

public final class BleAdvertiseData {
    /**
     * Read only from the "AdvIncludeRsp" key when the type is 0; every other construction path
     * leaves it false.
     */
    public boolean includeResponse = false;

    public ParcelUuid serviceUuid = null;
    public final int manufacturerId;
    public final byte[] manufacturerData;
    public ParcelUuid serviceDataUuid = null;
    public final byte[] serviceData;
    public final boolean includeDeviceName;

    /**
     * Empty payload: no UUIDs, no data, zero manufacturer id, and no device name.
     */
    public BleAdvertiseData() {
        this.manufacturerId = 0;
        this.manufacturerData = null;
        this.serviceData = null;
        this.includeDeviceName = false;
    }

    /**
     * A type of 0 reads the "Adv…" keys and any other type reads the "Rsp…" keys. Missing string
     * or array keys leave nulls, and a missing manufacturer id becomes 0. ParcelUuid.fromString
     * throws IllegalArgumentException on a malformed UUID string.
     */
    public BleAdvertiseData(int type, Bundle bundle) {
        if (type == 0) {
            String serviceUuidString = bundle.getString("AdvSvcUuid");
            if (serviceUuidString != null) {
                this.serviceUuid = ParcelUuid.fromString(serviceUuidString);
            }
            String serviceDataUuidString = bundle.getString("AdvSvcDataUuid");
            if (serviceDataUuidString != null) {
                this.serviceDataUuid = ParcelUuid.fromString(serviceDataUuidString);
            }
            this.serviceData = bundle.getByteArray("AdvSvcData");
            this.manufacturerId = bundle.getInt("AdvManufacturerId");
            this.manufacturerData = bundle.getByteArray("AdvManufacturerData");
            this.includeDeviceName = bundle.getBoolean("AdvIncludeDeviceName", false);
            this.includeResponse = bundle.getBoolean("AdvIncludeRsp", false);
            // Returns early so the final fields are not assigned a second time by the response
            // branch below.
            return;
        }
        String serviceUuidString = bundle.getString("RspSvcUuid");
        if (serviceUuidString != null) {
            this.serviceUuid = ParcelUuid.fromString(serviceUuidString);
        }
        String serviceDataUuidString = bundle.getString("RspSvcDataUuid");
        if (serviceDataUuidString != null) {
            this.serviceDataUuid = ParcelUuid.fromString(serviceDataUuidString);
        }
        this.serviceData = bundle.getByteArray("RspSvcData");
        this.manufacturerId = bundle.getInt("RspManufacturerId");
        this.manufacturerData = bundle.getByteArray("RspManufacturerData");
        this.includeDeviceName = bundle.getBoolean("RspIncludeDeviceName", false);
    }

    public final AdvertiseData buildAdvertiseData() {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // Each Optional skips its consumer when the field is null, so absent parts add nothing to
        // the builder.
        Optional.ofNullable(this.serviceUuid).ifPresent(new app.ble.EventDispatcher(10, builder));
        // Service data is added under serviceDataUuid, which ServiceDataConsumer reads from this
        // instance.
        Optional.ofNullable(this.serviceData).ifPresent(new ServiceDataConsumer(this, builder, 0));
        Optional.ofNullable(this.manufacturerData).ifPresent(new ServiceDataConsumer(this, builder, 1));
        return builder.setIncludeDeviceName(this.includeDeviceName).build();
    }

    @Override
    public final String toString() {
        // The service data and manufacturer payloads appear only when DebugFlags.enabled is set.
        // For example, with the flag off the output lists just the UUIDs and IDN.
        StringBuilder sb = new StringBuilder("BleAdvertiseData{");
        String manufacturerPart = "";
        ParcelUuid serviceUuid = this.serviceUuid;
        StringBuilder sb2 = sb.append(serviceUuid != null ? "SUuid=" + serviceUuid : "");
        ParcelUuid serviceDataUuid = this.serviceDataUuid;
        StringBuilder sb3 = sb2.append(serviceDataUuid != null ? ", SDUuid=" + serviceDataUuid : "");
        boolean debug = DebugFlags.enabled;
        byte[] serviceData;
        String serviceDataPart;
        if (debug && (serviceData = this.serviceData) != null) {
            serviceDataPart = ", SD=".concat(Base64Codec.encode(serviceData));
        } else {
            serviceDataPart = "";
        }
        StringBuilder sb4 = sb3.append(serviceDataPart);
        if (debug) {
            byte[] manufacturerData = this.manufacturerData;
            if (manufacturerData != null) {
                // The manufacturer id is printed in hex, so id 76 is shown as "4c-" followed by
                // the encoded bytes.
                manufacturerPart = ", MD=" + Integer.toHexString(this.manufacturerId) + "-" + Base64Codec.encode(manufacturerData);
            }
        }
        return sb4.append(manufacturerPart).append(", IDN=").append(this.includeDeviceName).append("}").toString();
    }
}
