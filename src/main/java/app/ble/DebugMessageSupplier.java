/*
 * Builds debug text on demand. kind selects which type obj is cast to and which of its fields or
 * methods is formatted; the default branch treats obj as a ByteArrayOutputStream and reports its
 * size. A kind paired with the wrong object type throws ClassCastException only when get() runs.
 */
package app.ble;

import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDeviceList;

import alarm.CallbackEntry;
import app.ble.callbacks.BaScanEntry;
import app.ble.gatt.BleGattClient;
import app.ble2.McfBleDataParser;
import app.ble2.McfBleProfile;
import app.bluetooth.CocClient;
import app.mcf.McfDeviceInfo;
import app.uwb.UwbSubscriber;
import app.util.BinaryUtil;
import app.wifi.WifiDirectLink;
import contacts.PermissionsCallback;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.function.Supplier;

public final class DebugMessageSupplier implements Supplier {
    public final int kind;
    public final Object obj;

    public DebugMessageSupplier(int kind, Object obj) {
        this.kind = kind;
        this.obj = obj;
    }

    @Override
    public final Object get() {
        // Callers must pair kind and obj to match the cast below; for example,
        // CasterConnectionListener passes kind 1 with itself.
        switch(kind) {
            case 0: {
                String _message =
                    "size=" + ((CasterManager) obj
                        ).sessions.size();
                return _message; 
            }
            case 1:
                // The combined response flags are read when get() runs, not at construction, so
                // the text shows the flags at that moment.
                return BleHelpers.appendHex(
                    ((CasterConnectionListener) 
                    obj).manager.rspAdvertiser.combinedRspFlags,
                    new StringBuilder().append("start RspAdvertising 0x"));
            case 2: {
                String _message =
                    "size=" + ((SubscriberManager) obj
                        ).rangings.size();
                return _message;
            }
            case 3:
                return "publish (2) to " + ((CallbackEntry) obj).code;
            case 4:
                return "uid: " + ((PermissionsCallback) obj).uid;
            case 5:
                return "Received remote Public key from ".concat(BinaryUtil.bytesToHex(
                        ((McfBleDataParser) obj).mode));
            case 6:
                // String concatenation prints a null UUID as "null" instead of throwing.
                return "unknown UUID = " + (UUID) obj;
            case 7:
                return "setUuid, id = " + ((BaScanEntry) obj).code;
            case 8:
                // Calling get() for kind 8 invokes sendAdditionalInfo on the CocClient and returns
                // its result.
                return ((CocClient) obj).sendAdditionalInfo();
            case 9:
                return "reuse " + ((McfBleProfile) obj).deviceId;
            case 10:
                return "Updated to " + ((BleGattClient) obj).state;
            case 11:
                return "Ranging start success " + ((UwbSubscriber) obj
                    ).toString();
            case 12: {
                String wifiConnected = String.valueOf(
                        ((WifiDirectLink) obj
                    ).groupReady);
                String wifiEnabled = String.valueOf(
                        ((WifiDirectLink) obj
                    ).wifiEnabled);
                // The result is "groupReady, wifiEnabled", e.g. "true, false".
                return wifiConnected + ", " + wifiEnabled;
            }
            case 13:
                String size = String.valueOf(
                    ((WifiP2pDeviceList)obj).getDeviceList().size());
                return size;
            case 14: {
                String rcvdInfo = "received mcf device: " + (
                    (McfDeviceInfo) obj
                    ).toString();
                return rcvdInfo;
            }
            case 15: {
                String uri = ((Uri) obj).toString();
                return uri;
            }
            // Every kind above 15 lands here.
            default: {
                String msg = "total size=" + ((ByteArrayOutputStream) obj).size();
                return msg;
            }
        }
    }
}
