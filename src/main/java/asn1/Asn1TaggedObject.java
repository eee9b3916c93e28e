package asn1;

import ble.core.BleMessage;

import java.io.IOException;

/**
 * A context-tagged value. An explicit tag wraps the whole encoding of object; an implicit one
 * replaces its tag. encoding records the form it was read in (0 indefinite, 2 definite).
 */
public final class Asn1TaggedObject extends AsnPrimitive {
    public final boolean explicit;
    public final int tagNo;
    public final AsnEncodable object;
    public final int encoding;

    public Asn1TaggedObject(boolean explicit, int tagNo, AsnEncodable object, int encoding) {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.object = object;
        this.encoding = encoding;
    }

    @Override
    public final void encodeBody(BleMessage out, boolean withTag) throws IOException {
        AsnPrimitive inner = object.toPrimitive();
        if (explicit) {
            out.writeTag(0xA0, tagNo, withTag);
            out.writeLength(inner.getEncodedLength());
            out.writePrimitive(inner, true);
            return;
        }
        out.writeTag(isConstructed() ? 0xA0 : 0x80, tagNo, withTag);
        inner.encodeBody(out, false);
    }

    /**
     * An implicit tag keeps the form of what it replaces: a SEQUENCE or SET, an explicit tag, an
     * EXTERNAL or a constructed application-tagged value is constructed.
     */
    public final boolean isConstructed() {
        AsnPrimitive inner = object.toPrimitive();
        return explicit || inner instanceof AbstractEncodable
                || inner instanceof ByteTaggedObject bytes && bytes.constructed
                || inner instanceof DerOctetString value && (value.flags & 0x20) != 0
                || inner instanceof Asn1TaggedObject tagged && tagged.isConstructed();
    }
}
