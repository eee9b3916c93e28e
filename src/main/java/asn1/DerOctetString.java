package asn1;

import ble.core.BleMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A primitive value with its contents: an OCTET STRING, another universal primitive, or an
 * EXTERNAL built from the elements read.
 */
public final class DerOctetString extends AsnPrimitive {
    public final int flags;
    public final int tagNo;
    public final byte[] octets;

    public DerOctetString(byte[] octets) {
        this(0, 4, octets);
    }

    /** An EXTERNAL (constructed tag 8): its contents are the elements' encodings. */
    public DerOctetString(Asn1Vector vector) throws IOException {
        this(0x20, 8, encode(vector));
    }

    public DerOctetString(int flags, int tagNo, byte[] octets) {
        this.flags = flags;
        this.tagNo = tagNo;
        this.octets = octets;
    }

    private static byte[] encode(Asn1Vector vector) throws IOException {
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        AsnOutputStream writer = new AsnOutputStream(contents, 0);
        for (int i = 0; i < vector.count; i++) {
            writer.writePrimitive(vector.get(i).toPrimitive(), true);
        }
        return contents.toByteArray();
    }

    @Override
    public final void encodeBody(BleMessage out, boolean withTag) throws IOException {
        out.writeTag(flags, tagNo, withTag);
        out.writeLength(octets.length);
        out.writeBytes(octets, 0, octets.length);
    }
}
