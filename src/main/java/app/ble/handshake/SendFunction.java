/*
 * Holds three send actions behind one Function, chosen by kind at construction. Kinds 0 and 1 take
 * a profile and write to the CoC socket held in target. Kind 0 sends the server's additional info
 * built from contactDataMap as packet type 4, and kind 1 sends the encoded public key as type 0
 * without a leading zero byte. Any other kind takes raw certificate bytes and sends them as type 1
 * over a GATT characteristic, using the profile held by the client behind owner.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import java.util.function.Function;

import app.ble.BleHelpers;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleProfile;
import app.ble.gatt.BleGattClient;
import app.ble.gatt.CharacteristicWriter;
import ble.core.BleMessage;
import logging.Logger;
import rendavo.ProtocolHandler;

public final class SendFunction implements Function {
    public final int kind;
    public final Object owner;
    public final Object target;

    public SendFunction(Object owner, Object target, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            case 0: {
                McfBleProfile profile = (McfBleProfile) o;
                // For kind 0, owner must be a ProtocolHandler whose mSessionId is a BleServer.
                // Kind 1 ignores owner, and the default kind needs a BleMessage whose delegate is
                // a BleGattClient.
                BleServer server = (BleServer) ((ProtocolHandler) owner).mSessionId;
                byte[] json = BlePacketBuilder.buildDataExchangeUuidPacket(
                        BlePacketBuilder.prependZeroByte(server.buildAdditionalInfo(profile, server.contactDataMap)),
                        4, profile.transferSid, profile.idBytes);
                return ProtocolHandler.sendMessage((BluetoothSocket) target, json);
            }
            case 1: {
                McfBleProfile profile = (McfBleProfile) o;
                byte[] buffer = BlePacketBuilder.buildDataExchangeUuidPacket(profile.encodedPublicKey(), 0,
                        profile.transferSid, profile.idBytes);
                Logger.debug("McfCocServer", "sendPublicKey",
                        new LogMessage(1, buffer));
                return ProtocolHandler.sendMessage((BluetoothSocket) target, buffer);
            }
            default: {
                byte[] certBytes = (byte[]) o;
                BleGattClient gattClient = (BleGattClient) ((BleMessage) owner).delegate;
                McfBleProfile profile = gattClient.state;
                String tag = gattClient.tag;
                BleHelpers.logAppend(new StringBuilder("len = "), certBytes.length, tag, "sendCertificate");
                return BlePacketBuilder.sendLargeDataExchangeData(certBytes,
                        1, profile.transferSid, profile.idBytes,
                        new CharacteristicWriter(gattClient, (BluetoothGattCharacteristic) target, 1));
            }
        }
    }

}
