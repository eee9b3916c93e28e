/*
 * Sends a byte array as a notification to one fixed device and characteristic through
 * LegacyBleManager.sendNotify; variant only chooses the last argument: 0 passes 2, while 1 and any
 * other value pass 1. Instances are given to BlePacketBuilder.sendLargeDataExchangeData as its
 * sending function, with variant 1 from ResponseBuilder and variant 2 from CertificateResponder.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import app.store.LegacyBleManager;

import java.util.function.Function;

public final class ResponseSender implements Function {
    public final int variant;
    public final LegacyBleManager manager;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic characteristic;

    public ResponseSender(LegacyBleManager legacyBleManager, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
        this.variant = i;
        this.manager = legacyBleManager;
        this.device = bluetoothDevice;
        this.characteristic = bluetoothGattCharacteristic;
    }

    /**
     * The argument must be a byte[], or the cast throws ClassCastException; the result of
     * sendNotify is returned unchanged.
     */
    public final Object apply(Object obj) {
        switch (this.variant) {
            case 0:
                LegacyBleManager legacyBleManager = this.manager;
                BluetoothDevice bluetoothDevice = this.device;
                BluetoothGattCharacteristic bluetoothGattCharacteristic = this.characteristic;
                return legacyBleManager.sendNotify(bluetoothDevice, bluetoothGattCharacteristic, (byte[]) obj, 2);
            case 1:
                LegacyBleManager legacyBleManager2 = this.manager;
                BluetoothDevice bluetoothDevice2 = this.device;
                BluetoothGattCharacteristic bluetoothGattCharacteristic2 = this.characteristic;
                return legacyBleManager2.sendNotify(bluetoothDevice2, bluetoothGattCharacteristic2, (byte[]) obj, 1);
            // Variant 2 and any other value behave exactly like variant 1.
            default:
                LegacyBleManager legacyBleManager3 = this.manager;
                BluetoothDevice bluetoothDevice3 = this.device;
                BluetoothGattCharacteristic bluetoothGattCharacteristic3 = this.characteristic;
                return legacyBleManager3.sendNotify(bluetoothDevice3, bluetoothGattCharacteristic3, (byte[]) obj, 1);
        }
    }
}
