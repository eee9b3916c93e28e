/*
 * Produces log text on demand as a Supplier, so string building and table lookups happen only when
 * get is called. kind selects one of eleven formats, and option and subject hold the two objects
 * each format casts and reads. Device and peer addresses go through Logger.maskAddress before they
 * are printed. Kind 9 is unlike the rest: get calls sendAdditionalInfo on a GATT client and
 * returns its result, so calling get performs that send.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;

import alarm.CallbackEntry;
import app.ble.BleHelpers;
import app.ble.callbacks.BaScanEntry;
import app.ble.gatt.BleGattClient;
import app.ble.gatt.ClientManager;
import app.ble.handshake.ExchangeHandler;
import app.ble2.McfBleProfile;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import app.util.BinaryUtil;
import ble.core.BleMessage;
import ble.device.BleDeviceState;
import logging.Logger;

import java.util.function.Supplier;

public final class LazyLogMessage implements Supplier {
    public final int kind;
    public final Object option;
    public final Object subject;

    /**
     * Takes kind first, then option and subject, in that order.
     */
    public LazyLogMessage(int i, Object option, Object str, boolean z) {
        this.kind = i;
        this.option = option;
        this.subject = str;
    }

    /**
     * Takes subject first, then option, then kind, the reverse of the other constructor's object
     * order; swapping them makes the casts in get fail.
     */
    public LazyLogMessage(Object em, Object obj, int i) {
        this.kind = i;
        this.subject = em;
        this.option = obj;
    }

    @Override
    public final Object get() {
        Object option = this.option;
        Object str = this.subject;
        switch (this.kind) {
            case 0:
                StringBuilder sb = new StringBuilder("Update for deviceId = ");
                sb.append((String) str);
                sb.append(" which has Service 0x");
                int handle = ((BleDeviceState) option).handle;
                // The BleDeviceState handle is appended in hex after the 0x prefix.
                return BleHelpers.appendHex(handle, sb);
            case 1:
                return ((SubscriberBleBehavior) option).handoverDeviceId + " to " + ((String) str);
            case 2:
                // A null state prints coc = 0 rather than failing; otherwise its bondState is
                // shown.
                return "(GattServer) peer = " + Logger.maskAddress(((BluetoothDevice) str).getAddress()) + ", coc = " + (((BleDeviceState) option) == null ? 0 : ((BleDeviceState) option).bondState);
            case 3:
                StringBuilder sb4 = new StringBuilder("publish to ");
                BaScanEntry serviceEntry = (BaScanEntry) str;
                sb4.append(serviceEntry.tag);
                sb4.append(", ");
                sb4.append(((ScanResult) option).getScanRecord());
                return sb4.toString();
            case 4:
                return BinaryUtil.bytesToHex(((McfBleProfile) str).idBytes) + " to " + BinaryUtil.bytesToHex((byte[]) option);
            case 5:
                BleDbManager bleDbManager = (BleDbManager) str;
                bleDbManager.getClass();
                StringBuilder sb5 = new StringBuilder("(update) deviceId = ");
                BleDeviceState bleDeviceState = (BleDeviceState) option;
                sb5.append(bleDeviceState.deviceId);
                sb5.append(", ");
                sb5.append(Logger.maskAddress(bleDeviceState.getDeviceAddress()));
                sb5.append(", cnt = ");
                // cnt is the device cache size at the moment get runs, not when the supplier was
                // built.
                sb5.append(((ConcurrentCache) bleDbManager.devices).size());
                return sb5.toString();
            case 6:
                BleDbManager bleDbManager2 = (BleDbManager) option;
                bleDbManager2.getClass();
                return "table = " + ((String) str) + ", cnt = " + ((ConcurrentCache) bleDbManager2.devices).size();
            case 7:
                ClientManager clientManager = (ClientManager) str;
                clientManager.getClass();
                BleDeviceState bleDeviceState2 = (BleDeviceState) option;
                return bleDeviceState2.deviceId + ", " + Logger.maskAddress(bleDeviceState2.getDeviceAddress()) + ", size = " + clientManager.clients.size();
            case 8:
                StringBuilder sb9 = new StringBuilder("Found ");
                sb9.append(((BleDeviceState) option).deviceId);
                sb9.append(" from ");
                sb9.append(Logger.maskAddress(((ExchangeHandler) str).getName()));
                return sb9.toString();
            case 9:
                BleMessage bleMessage = (BleMessage) str;
                BleGattClient bleGattClient = (BleGattClient) bleMessage.delegate;
                // Calling get sends the characteristic through the client held in the message's
                // delegate, together with the client's state, and returns what that call returns.
                return bleGattClient.sendAdditionalInfo((BluetoothGattCharacteristic) option, bleGattClient.state);
            default:
                // The default kind reports a callback that is already registered, using the
                // CallbackEntry code and the subject string.
                StringBuilder sb10 = new StringBuilder("appId(");
                sb10.append(((CallbackEntry) option).code);
                sb10.append(")");
                sb10.append((String) str);
                sb10.append(" callback already registered");
                return sb10.toString();
        }
    }
}
