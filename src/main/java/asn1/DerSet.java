/*
 * Encodes a SET with a definite length. Each element is written, tag included, into a scratch
 * buffer, and writeEncoded then writes that buffer under tag 0x31.
 */
package asn1;

import ble.core.BleMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A SET written with a definite length, its elements in the order read.
 */
public final class DerSet extends AbstractEncodable {
    public DerSet(Asn1Vector vector) {
        super(vector);
    }

    @Override
    public final void encodeBody(BleMessage out, boolean withTag) throws IOException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        AsnOutputStream writer = new AsnOutputStream(contents, 0);
        // The buffer holds all the contents before the outer write begins, so their total size is
        // known at that point.
        for (AsnEncodable element : elements) {
            writer.writePrimitive(element.toPrimitive(), true);
        }
        out.writeEncoded(withTag, 0x31, contents.toByteArray());
    }
}
