package asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of an indefinite-length encoding, ended by two zero bytes. Two bytes are read
 * ahead so that the end can be seen; eofOn00 says whether a 00 00 pair ends it now.
 */
public final class IndefiniteLengthStream extends BerInputStream {
    public boolean eofOn00 = true;
    public boolean eofReached;
    public int b1;
    public int b2;

    public IndefiniteLengthStream(InputStream in, int limit) throws IOException {
        super(in, limit);
        b1 = in.read();
        b2 = in.read();
        if (b2 < 0) {
            throw new EOFException();
        }
        checkEof();
    }

    public boolean checkEof() {
        if (!eofReached && eofOn00 && b1 == 0 && b2 == 0) {
            eofReached = true;
            setParentEofDetect(true);
        }
        return eofReached;
    }

    @Override
    public int read() throws IOException {
        if (checkEof()) {
            return -1;
        }
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        int v = b1;
        b1 = b2;
        b2 = b;
        return v;
    }
}
