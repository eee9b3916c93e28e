/*
 * Called with a device's McfBleProfile and a byte array, it logs the array length and passes the
 * bytes to BlePacketBuilder.sendLargeDataExchangeData with type 1 and the profile's transferSid
 * and idBytes. A ResponseSender of variant 2 delivers the output to the stored device and
 * characteristic through sendNotify with 1 as its last argument.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.BleHelpers;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleProfile;
import app.store.LegacyBleManager;

import java.util.function.BiFunction;

public final class CertificateResponder implements BiFunction {
    public final McfGattServerCallback callback;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic characteristic;

    public CertificateResponder(McfGattServerCallback mcfGattServerCallback, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.callback = mcfGattServerCallback;
        this.device = bluetoothDevice;
        this.characteristic = bluetoothGattCharacteristic;
    }

    public final Object apply(Object obj, Object obj2) {
        McfGattServerCallback mcfGattServerCallback = this.callback;
        BluetoothGattCharacteristic bluetoothGattCharacteristic = this.characteristic;
        BluetoothDevice bluetoothDevice = this.device;
        McfBleProfile mcfBleProfile = (McfBleProfile) obj;
        byte[] bArr = (byte[]) obj2;
        LegacyBleManager legacyBleManager = mcfGattServerCallback.server;
        // Throws NullPointerException here if the callback's server is null, before anything is
        // logged or sent.
        legacyBleManager.getClass();
        BleHelpers.logAppend(new StringBuilder("len = "), bArr.length, "McfGattServer", "sendCertificate");
        // Type 1 is the same value the write handler routes to handleCertificateReceived.
        return BlePacketBuilder.sendLargeDataExchangeData(bArr, 1, mcfBleProfile.transferSid, mcfBleProfile.idBytes, new ResponseSender(legacyBleManager, bluetoothDevice, bluetoothGattCharacteristic, 2));
    }
}
