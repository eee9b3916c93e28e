package contacts;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * The own-number hash that peers compare over GATT: a keyed SipHash-2-4 of the last eight digits
 * (ContactHelper.getMyMobileNumber drives it byte by byte and keeps the top three bytes), and a
 * CRC32 of the same digits of which the low 16 bits travel. The state is static and shared, so
 * runs must not interleave. The 128-bit key is this project's own; every peer running this code
 * uses the same one.
 */
public final class PhoneNumberHash {
    private static final long KEY0 = 0x0706050403020100L;
    private static final long KEY1 = 0x0f0e0d0c0b0a0908L;

    public static final long initV0 = KEY0 ^ 0x736f6d6570736575L;
    public static final long initV1 = KEY1 ^ 0x646f72616e646f6dL;
    public static final long initV2 = KEY0 ^ 0x6c7967656e657261L;
    public static final long initV3 = KEY1 ^ 0x7465646279746573L;

    public static final CRC32 crc = new CRC32();
    public static long v0 = initV0;
    public static long v1 = initV1;
    public static long v2 = initV2;
    public static long v3 = initV3;
    /** Bytes taken so far, modulo 256, as the last block carries it. */
    public static byte messageLength;
    /** Position of the next byte in the current 8-byte block. */
    public static int blockOffset;
    private static long block;

    private PhoneNumberHash() {
    }

    /** Adds one byte, little-endian into the block; a full block is compressed with two rounds. */
    public static void update(final byte b) {
        block |= (b & 0xffL) << (8 * blockOffset);
        messageLength++;
        blockOffset++;
        if (blockOffset == 8) {
            v3 ^= block;
            mixRound();
            mixRound();
            v0 ^= block;
            block = 0;
            blockOffset = 0;
        }
    }

    public static void mixRound() {
        v0 += v1;
        v1 = Long.rotateLeft(v1, 13) ^ v0;
        v0 = Long.rotateLeft(v0, 32);
        v2 += v3;
        v3 = Long.rotateLeft(v3, 16) ^ v2;
        v0 += v3;
        v3 = Long.rotateLeft(v3, 21) ^ v0;
        v2 += v1;
        v1 = Long.rotateLeft(v1, 17) ^ v2;
        v2 = Long.rotateLeft(v2, 32);
    }

    /**
     * The 2-byte CRC of the digits as four lowercase hex digits, the form ContactHelper.toHex
     * gives the own CRC: the low 16 bits of the CRC32 of their UTF-8 bytes.
     */
    public static String hashNumber(final String digits) {
        final CRC32 checksum = new CRC32();
        checksum.update(digits.getBytes(StandardCharsets.UTF_8));
        return String.format(Locale.ROOT, "%04x", checksum.getValue() & 0xffffL);
    }
}
