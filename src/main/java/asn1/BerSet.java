/*
 * Works like the indefinite-length SEQUENCE, but hands the SET tag 0x31 to writeIndefinite.
 */
package asn1;

import ble.core.BleMessage;

import java.io.IOException;

/**
 * A SET written in the indefinite-length form.
 */
public final class BerSet extends AbstractEncodable {
    public int length;

    public BerSet(Asn1Vector vector) {
        super(vector);
    }

    @Override
    public final void encodeBody(BleMessage out, boolean withTag) throws IOException {
        out.writeIndefinite(withTag, 0x31, elements);
    }
}
