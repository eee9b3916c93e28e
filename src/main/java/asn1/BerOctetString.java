/*
 * Loads an OCTET STRING on demand. A primitive one is read whole from source. A constructed one
 * joins the octets of each segment that parser returns, until parser returns null.
 */
package asn1;

import app.store.BleDbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An OCTET STRING not read yet: a primitive one backed by source, or a constructed one whose
 * segments parser reads.
 */
public final class BerOctetString implements ObjectParser, LoadableObject {
    public BleDbManager parser;
    public DefiniteLengthStream source;

    public BerOctetString() {
    }

    public BerOctetString(BleDbManager parser) {
        this.parser = parser;
    }

    @Override
    public final Asn1Object createObject() throws IOException {
        // When source is set the value is primitive; otherwise parser must be non-null.
        if (source != null) {
            return new DerOctetString(source.readAll());
        }
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        Asn1Object segment;
        while ((segment = parser.readObject()) != null) {
            // A segment still backed by its stream is loaded first, so its octets can be read.
            if (segment instanceof LoadableObject) {
                segment = ((LoadableObject) segment).createObject();
            }
            if (!(segment instanceof DerOctetString)) {
                throw new Asn1ParsingException("unknown object encountered: " + segment.getClass().getName());
            }
            byte[] bytes = ((DerOctetString) segment).octets;
            octets.write(bytes, 0, bytes.length);
        }
        return new DerOctetString(octets.toByteArray());
    }

    @Override
    public final Asn1Object getObject() {
        try {
            return createObject();
        } catch (IOException e) {
            throw new DerParseException("IOException converting stream to byte array: " + e.getMessage(), e);
        }
    }
}
