/*
 * Sends a certificate chain to a peer over a CoC socket, in the BiFunction shape that
 * handlePublicKey takes as certificateSender.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothSocket;

import java.util.function.BiFunction;

import app.ble2.BlePacketBuilder;
import app.ble2.McfBleProfile;
import logging.Logger;
import rendavo.ProtocolHandler;

public final class CertificateSender implements BiFunction {
    public final ProtocolHandler server;
    public final BluetoothSocket socket;

    public CertificateSender(ProtocolHandler server, BluetoothSocket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public final Object apply(Object o, Object o1) {
        McfBleProfile profile = (McfBleProfile) o;
        byte[] data = (byte[]) o1;
        Logger.debug("McfCocServer", "sendCertificate",
                new LogMessage(0, data));

        // A zero byte is prepended, and the data is framed as packet type 1 with the profile's
        // transfer SID and id bytes. The result of sendMessage is returned as the success flag.
        byte[] padded = BlePacketBuilder.prependZeroByte(data);
        byte[] packet = BlePacketBuilder.buildDataExchangeUuidPacket(padded,
                1, profile.transferSid, profile.idBytes);

        return ProtocolHandler.sendMessage(socket, packet);
    }

}
