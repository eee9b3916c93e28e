package asn1;

import ble.core.BleMessage;

import java.io.ByteArrayOutputStream;

/**
 * The ASN.1 writer over a byte buffer. kind 0 is the DER writer, 1 the definite-length one; both
 * write the same bytes here.
 */
public final class AsnOutputStream extends BleMessage {
    public final int kind;

    public AsnOutputStream(ByteArrayOutputStream out, int kind) {
        super(out);
        this.kind = kind;
    }
}
