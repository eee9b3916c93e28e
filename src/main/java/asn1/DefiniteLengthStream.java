/*
 * Reads exactly length bytes from the enclosing stream and counts down remaining. When remaining
 * reaches zero, an enclosing indefinite-length stream is told to look for its end bytes again.
 */
package asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of a definite-length encoding: exactly length bytes.
 */
public final class DefiniteLengthStream extends BerInputStream {
    public final int length;
    public int remaining;

    public DefiniteLengthStream(InputStream in, int length, int limit) {
        super(in, limit);
        this.length = length;
        this.remaining = length;
        // An empty body is at its end already, so the parent is told at once instead of on a read
        // that never comes.
        if (length == 0) {
            setParentEofDetect(true);
        }
    }

    @Override
    public int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }
        int b = in.read();
        // Input that runs out before remaining reaches zero means the encoding is shorter than its
        // length said.
        if (b < 0) {
            throw new EOFException("DEF length " + length + " object truncated by " + remaining);
        }
        if (--remaining == 0) {
            setParentEofDetect(true);
        }
        return b;
    }

    public byte[] readAll() throws IOException {
        // limit caps the array about to be allocated. With a limit of 100, a remaining of 100 or
        // more is rejected before any bytes are read.
        if (remaining >= limit) {
            throw new IOException("corrupted stream - out of bounds length found: " + remaining + " >= " + limit);
        }
        byte[] bytes = new byte[remaining];
        int read = 0;
        while (read < bytes.length) {
            int n = in.read(bytes, read, bytes.length - read);
            if (n < 0) {
                throw new EOFException("DEF length " + length + " object truncated by " + (bytes.length - read));
            }
            read += n;
        }
        remaining = 0;
        setParentEofDetect(true);
        return bytes;
    }
}
