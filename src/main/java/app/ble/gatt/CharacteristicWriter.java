/*
 * Adapts a characteristic write to a Function: apply casts its argument to a byte array and queues
 * it as a write of the stored characteristic on the owner's gattConnection, returning whatever
 * queueWrite returns.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.function.Function;

public final class CharacteristicWriter implements Function {
    public final BleGattClient owner;
    public final BluetoothGattCharacteristic characteristic;
    public final int mode;

    public CharacteristicWriter(BleGattClient owner, BluetoothGattCharacteristic characteristic, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.characteristic = characteristic;
    }

    @Override
    public Object apply(Object o) {
        switch (mode) {
            case 0:
                return owner.gattConnection.queueWrite(characteristic, (byte[]) o, 1);
            default:
                return owner.gattConnection.queueWrite(characteristic, (byte[]) o, 1);
        }
    }
}
