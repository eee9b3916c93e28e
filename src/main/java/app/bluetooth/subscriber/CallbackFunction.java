/*
 * Adapts five operations to java.util.function.Function: kind chooses the operation apply runs,
 * and owner is the object it acts on. Kinds 0 and 1 look up device data for a caster or subscriber
 * behavior. Kind 2 and the default send bytes through a CoC client or a GATT client, and kind 3
 * passes a MessageCallback to a MessagingSubscriber's send.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.MessagingSubscriber;
import app.ble.gatt.BleGattClient;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleProfile;
import app.bluetooth.CocClient;
import app.callback.MessageCallback;
import ble.device.BleDeviceState;

import java.util.function.Function;

public final class CallbackFunction implements Function {
    public final int kind;
    public final Object owner;

    public CallbackFunction(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final Object apply(Object argument) {
        switch (this.kind) {
            case 0:
                Object str = this.owner;
                String address = (String) argument;
                // Returns the BluetoothDevice of the latest entry for the address only when that
                // entry's rssi field equals 2. A missing entry or any other value gives null.
                BleDeviceState s = ((CasterBleBehavior) str).deviceTable.findLatestByAddress(address);
                if (s == null || s.rssi != 2) {
                    return null;
                }
                return s.device;
            case 1:
                BleDeviceState bleDeviceState = (BleDeviceState) argument;
                return ((SubscriberBleBehavior) this.owner).computeGattRequiredServices(bleDeviceState);
            case 2:
                byte[] data = (byte[]) argument;
                CocClient object = (CocClient) this.owner;
                object.getClass();
                // A zero byte is prepended to the payload before it is wrapped in a data-exchange
                // packet, built with the value 1 and the profile's transferSid and idBytes.
                byte[] packet = BlePacketBuilder.prependZeroByte(data);
                McfBleProfile profile = object.state;
                return object.sendBytes(BlePacketBuilder.buildDataExchangeUuidPacket(packet, 1, profile.transferSid, profile.idBytes));
            case 3:
                MessageCallback callback = (MessageCallback) argument;
                return ((MessagingSubscriber) this.owner).send(callback);
            default:
                byte[] data2 = (byte[]) argument;
                Object object2 = this.owner;
                BluetoothGattCharacteristic characteristic = ((BleGattClient) object2).dataExchangeCharacteristic;
                // Without a data-exchange characteristic, nothing is queued and Boolean.FALSE is
                // returned. Otherwise the queueWrite result is returned boxed.
                if (characteristic != null) {
                    return Boolean.valueOf(((BleGattClient) object2).gattConnection.queueWrite(characteristic, data2, 2));
                }
                return Boolean.FALSE;
        }
    }
}
