package asn1;

import ble.core.BleMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A loaded ASN.1 value that writes itself: encodeBody writes the tag (when asked), the length and
 * the contents.
 */
public abstract class AsnPrimitive implements Asn1Object {
    public abstract void encodeBody(BleMessage out, boolean withTag) throws IOException;

    public int getEncodedLength() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        encodeBody(new AsnOutputStream(bytes, 0), true);
        return bytes.size();
    }

    @Override
    public AsnPrimitive toPrimitive() {
        return this;
    }
}
