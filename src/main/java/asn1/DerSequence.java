/*
 * Represents an ASN.1 sequence. Its body is written through BleMessage.writeIndefinite with tag
 * 0x30 over the held elements. Its encoded length is the sum of each element's primitive encoded
 * length plus fixed framing bytes.
 */
package asn1;

import ble.core.BleMessage;

import java.io.IOException;

public final class DerSequence extends AbstractEncodable {
    public DerSequence() {
    }

    public DerSequence(Asn1Vector encodable) {
        super(encodable);
    }

    @Override
    public final void encodeBody(BleMessage str, boolean tagged) throws IOException {
        str.writeIndefinite(tagged, 0x30, super.elements);
    }

    @Override
    public final int getEncodedLength() throws IOException {
        int length = 0;
        int count = super.elements.length;

        for (int i = 0; i < count; i++) {
            length += super.elements[i].toPrimitive().getEncodedLength();
        }

        // Adds four framing bytes to the summed child lengths; for example, two children of 3
        // bytes each give 6 + 4 = 10.
        return length + 1 + 1 + 2;
    }
}
