package asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading an ASN.1 header: the tag number after the identifier octet, and the length.
 */
public final class Asn1Utils {
    /** Tag numbers from 31 up follow 0x1f as base-128 bytes with continuation bits. */
    public static int readTagNumber(InputStream in, int tag) throws IOException {
        int tagNo = tag & 0x1f;
        if (tagNo == 0x1f) {
            tagNo = 0;
            int b = in.read();
            if ((b & 0x7f) == 0) {
                throw new IOException("corrupted stream - invalid high tag number found");
            }
            while (b >= 0 && (b & 0x80) != 0) {
                tagNo |= b & 0x7f;
                tagNo <<= 7;
                b = in.read();
            }
            if (b < 0) {
                throw new EOFException("EOF found inside tag value.");
            }
            tagNo |= b & 0x7f;
        }
        return tagNo;
    }

    /**
     * Returns -1 for the indefinite form (0x80). A definite length at or above limit is refused,
     * except for the constructed types the parser reads piece by piece.
     */
    public static int readLength(InputStream in, int limit, boolean isParsing) throws IOException {
        int length = in.read();
        if (length < 0) {
            throw new EOFException("EOF found when length expected");
        }
        if (length == 0x80) {
            return -1;
        }
        if (length > 127) {
            int size = length & 0x7f;
            if (size > 4) {
                throw new IOException("DER length more than 4 bytes: " + size);
            }
            length = 0;
            for (int i = 0; i < size; i++) {
                int next = in.read();
                if (next < 0) {
                    throw new EOFException("EOF found reading length");
                }
                length = (length << 8) + next;
            }
            if (length < 0) {
                throw new IOException("corrupted stream - negative length found");
            }
            if (length >= limit && !isParsing) {
                throw new IOException("corrupted stream - out of bounds length found: " + length + " >= " + limit);
            }
        }
        return length;
    }

    /** A universal primitive value: its tag number and its contents. */
    public static Asn1Object createPrimitive(int tagNo, DefiniteLengthStream in, byte[][] buffers) throws IOException {
        return new DerOctetString(0, tagNo, in.readAll());
    }
}
