/*
 * Keeps an application-tagged value as its raw content bytes. It re-encodes them as the tag, then
 * a length, then the bytes unchanged.
 */
package asn1;

import ble.core.BleMessage;

import java.io.IOException;

/**
 * An application-tagged value kept as its content bytes.
 */
public final class ByteTaggedObject extends AsnPrimitive {
    public final boolean constructed;
    public final int tagNo;
    public final byte[] contents;
    public final int encoding;

    public ByteTaggedObject(boolean constructed, int tagNo, byte[] contents, int encoding) {
        this.constructed = constructed;
        this.tagNo = tagNo;
        this.contents = contents;
        this.encoding = encoding;
    }

    @Override
    public final void encodeBody(BleMessage out, boolean withTag) throws IOException {
        // 0x40 is the application class. Adding the constructed bit 0x20 gives 0x60. withTag is
        // passed on to writeTag.
        out.writeTag(constructed ? 0x60 : 0x40, tagNo, withTag);
        out.writeLength(contents.length);
        out.writeBytes(contents, 0, contents.length);
    }
}
