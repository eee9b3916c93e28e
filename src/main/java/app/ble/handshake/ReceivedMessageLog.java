/*
 * Lazily formats a log line for a received handshake message, naming the sender from the parser's
 * mode bytes and giving the payload length. Kind 1 is worded as a public key and every other kind
 * as a certificate; ExchangeHandler uses kind 0 for certificates and 1 for public keys.
 */
package app.ble.handshake;

import app.ble2.McfBleDataParser;

import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class ReceivedMessageLog implements Supplier
{
    public final McfBleDataParser message;
    public final byte[] payload;

    @Override
    public Object get()
    {
        if (0 == kind)
            return "Received remote Certificate from " + BinaryUtil.bytesToHex(message.mode) + ", len = " + payload.length;
        if (1 == kind)
            return "Received remote Public key from " + BinaryUtil.bytesToHex(message.mode) + ", len = " + payload.length;
        if (2 == kind)
            return "Received remote Certificate from " + BinaryUtil.bytesToHex(message.mode) + ", len = " + payload.length;
        return "Received remote Certificate from " + BinaryUtil.bytesToHex(message.mode) + ", len = " + payload.length;
    }

    public final int kind;

    public ReceivedMessageLog(McfBleDataParser message, byte[] payload, int kind)
    {
        this.kind = kind;
        this.message = message;
        this.payload = payload;
    }
}
