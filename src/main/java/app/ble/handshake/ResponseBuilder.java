/*
 * Turns a device's McfBleProfile into a reply, choosing by variant. Variant 0 has BleServer build
 * the additional-info bytes from its contactDataMap and sends them with
 * BlePacketBuilder.sendLargeDataExchangeData as type 4, delivered by a ResponseSender of variant
 * 1. Any other variant builds one data-exchange packet of type 0 from the profile's encoded public
 * key and sends it directly through sendNotify. McfGattServerCallback creates variant 0 for type 4
 * writes and variant 1 for type 0 writes.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import app.ble.BleHelpers;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleProfile;
import app.store.LegacyBleManager;

import java.util.function.Function;

public final class ResponseBuilder implements Function {
    public final int variant;
    public final McfGattServerCallback callback;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic characteristic;

    public ResponseBuilder(McfGattServerCallback mcfGattServerCallback, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
        this.variant = i;
        this.callback = mcfGattServerCallback;
        this.device = bluetoothDevice;
        this.characteristic = bluetoothGattCharacteristic;
    }

    /**
     * The argument must be an McfBleProfile; the returned value is whatever the send call returns.
     */
    public final Object apply(Object obj) {
        int i = this.variant;
        McfGattServerCallback mcfGattServerCallback = this.callback;
        BluetoothGattCharacteristic bluetoothGattCharacteristic = this.characteristic;
        BluetoothDevice bluetoothDevice = this.device;
        McfBleProfile mcfBleProfile = (McfBleProfile) obj;
        switch (i) {
            case 0:
                LegacyBleManager legacyBleManager = mcfGattServerCallback.server;
                BleServer bleServer = (BleServer) legacyBleManager.subscriber;
                byte[] encodeAdditionalInfo = bleServer.buildAdditionalInfo(mcfBleProfile, bleServer.contactDataMap);
                return BlePacketBuilder.sendLargeDataExchangeData(encodeAdditionalInfo, 4, mcfBleProfile.transferSid, mcfBleProfile.idBytes, new ResponseSender(legacyBleManager, bluetoothDevice, bluetoothGattCharacteristic, 1));
            default:
                LegacyBleManager legacyBleManager2 = mcfGattServerCallback.server;
                // Throws NullPointerException here if the callback's server is null, before the
                // packet is built.
                legacyBleManager2.getClass();
                byte[] buildDataExchangeUuidPacket = BlePacketBuilder.buildDataExchangeUuidPacket(mcfBleProfile.encodedPublicKey(), 0, mcfBleProfile.transferSid, mcfBleProfile.idBytes);
                BleHelpers.logAppend(new StringBuilder("len = "), buildDataExchangeUuidPacket.length, "McfGattServer", "sendPublicKey");
                return legacyBleManager2.sendNotify(bluetoothDevice, bluetoothGattCharacteristic, buildDataExchangeUuidPacket, 1);
        }
    }
}
