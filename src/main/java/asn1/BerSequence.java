/*
 * Encodes a SEQUENCE under tag 0x30 by handing its elements to writeIndefinite, which writes the
 * indefinite-length form.
 */
package asn1;

import ble.core.BleMessage;

import java.io.IOException;

/**
 * A SEQUENCE written in the indefinite-length form.
 */
public final class BerSequence extends AbstractEncodable {
    public int length;

    public BerSequence() {
    }

    public BerSequence(Asn1Vector vector) {
        super(vector);
    }

    @Override
    public final void encodeBody(BleMessage out, boolean withTag) throws IOException {
        out.writeIndefinite(withTag, 0x30, elements);
    }
}
