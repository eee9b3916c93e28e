package app.util;

import android.os.Build;
import android.os.Parcel;
import android.os.PersistableBundle;

import app.debug.Base64Codec;
import app.mcf.McfDeviceInfo;
import app.mcf.util.McfHelper;
import ble.device.BleDeviceState;

/**
 * What the callbacks hand a client about a device: its McfDeviceInfo, and the bundle that adds
 * what the device carries for one service id.
 */
public abstract class BundleParcelHelper {

    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Ids, addresses and name, the contact match (0 none, 1 contact, 2 own) with the contact's
     * name and key, and the connection type.
     */
    public static McfDeviceInfo toDeviceInfo(BleDeviceState device) {
        McfDeviceInfo info = new McfDeviceInfo();
        info.deviceId = device.deviceId;
        info.bluetoothAddress = device.addressKey;
        info.bleAddress = device.getDeviceAddress();
        info.bluetoothDeviceName = device.deviceName;
        info.inContact = device.deviceType;
        info.contactName = device.alias;
        info.contactKey = device.nameBytes == null ? null : BinaryUtil.bytesToHex(device.nameBytes);
        info.connectionType = device.connectionType;
        return info;
    }

    /**
     * toDeviceInfo with the device's JSON for the service id, and its advertised bytes and auth
     * payload for it in Base64. Null when the device has no Bluetooth address.
     */
    public static PersistableBundle toBundle(BleDeviceState device, int sid) {
        McfDeviceInfo info = toDeviceInfo(device);
        info.contents = device.getExtraJson(sid);
        byte[] contents = device.scanRecord == null ? null : (byte[]) device.scanRecord.entries.get(sid);
        if (contents != null) {
            info.contentsBytes = Base64Codec.encode(contents);
        }
        byte[] authPayload = device.getCharacteristicBytes(sid);
        if (authPayload != null) {
            info.additionalAuthPayload = Base64Codec.encode(authPayload);
        }
        return info.toBundle();
    }

    public static void writeBundle(Parcel parcel, PersistableBundle bundle) {
        McfHelper.writePersistableBundle(parcel, bundle);
    }
}
