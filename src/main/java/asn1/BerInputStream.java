package asn1;

import java.io.InputStream;

/**
 * A stream over part of an ASN.1 encoding, with the largest length it accepts.
 */
public abstract class BerInputStream extends InputStream {
    public final InputStream in;
    public final int limit;

    public BerInputStream(InputStream in, int limit) {
        this.in = in;
        this.limit = limit;
    }

    /** At the end of this part, an enclosing indefinite-length part may look for its end again. */
    public void setParentEofDetect(boolean on) {
        if (in instanceof IndefiniteLengthStream) {
            IndefiniteLengthStream parent = (IndefiniteLengthStream) in;
            parent.eofOn00 = on;
            parent.checkEof();
        }
    }
}
