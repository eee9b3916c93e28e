/*
 * Consumes a result in one of two ways picked by variant, with receiver, firstArg and secondArg
 * meaning different things in each. Variant 0 takes a Byte status and notifies it through
 * LegacyBleManager.sendStatusNotify to the stored device and characteristic. Any other variant
 * takes a MessageCallback and, if the DataBundle holds an entry with JSON for its code, notifies
 * the callback and records that code under the BleDeviceState in the EmojiRepo's map.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.ArrayMap;
import android.util.ArraySet;

import alarm.DataBundle;
import app.ble.gatt.EmojiRepo;
import app.callback.MessageCallback;
import app.store.LegacyBleManager;
import ble.device.BleDeviceState;
import ble.device.VersionedJson;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int variant;
    public final Object receiver;
    public final Object firstArg;
    public final Object secondArg;

    public ResultConsumer(Object obj, Object obj2, Object obj3, int i) {
        this.variant = i;
        this.receiver = obj;
        this.firstArg = obj2;
        this.secondArg = obj3;
    }

    public final void accept(Object obj) {
        switch (this.variant) {
            case 0: {
                Byte status = (Byte) obj;
                LegacyBleManager legacyBleManager = ((McfGattServerCallback) this.receiver).server;
                // Unboxing throws NullPointerException if the consumer gets a null status.
                byte byteValue = status;
                LegacyBleManager.sendStatusNotify(legacyBleManager, (BluetoothDevice) this.firstArg, (BluetoothGattCharacteristic) this.secondArg, byteValue);
                return;
            }
            default: {
                MessageCallback messageCallback = (MessageCallback) obj;
                EmojiRepo emojiRepo = (EmojiRepo) this.receiver;
                int id = messageCallback.code;
                VersionedJson versionedJson = ((DataBundle) this.firstArg).getEntry(id);
                // A missing entry or one with null JSON leaves both the callback and the map
                // untouched.
                if (versionedJson != null && versionedJson.json != null) {
                    BleDeviceState bleDeviceState = (BleDeviceState) this.secondArg;
                    int callbackId = messageCallback.code;
                    messageCallback.notifyMessageReceived(bleDeviceState, callbackId);
                    ArrayMap idsByState = (ArrayMap) emojiRepo.codepoints;
                    ArraySet ids = (ArraySet) idsByState.get(bleDeviceState);
                    // The set is created on first use. Example: codes 5 then 9 for one state give
                    // {5, 9}; a repeated 5 leaves the set as is.
                    if (ids != null) {
                        ids.add(callbackId);
                    } else {
                        ArraySet newIds = new ArraySet<>();
                        newIds.add(callbackId);
                        idsByState.put(bleDeviceState, newIds);
                    }
                }
                return;
            }
        }
    }
}
