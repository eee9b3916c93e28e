/*
 * Holds a raw byte array whose first 25 bytes go to the base class, while getBytes returns the
 * full array.
 */
package app.availability;

import java.util.Arrays;

public final class RawScanData extends BaseScanData {
    public final byte[] data;

    public RawScanData(byte[] bytes) {
        // copyOfRange pads with zeros, so a 10-byte input gives the base 15 trailing zero bytes.
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.data = bytes;
    }

    @Override // app.availability.BaseScanData
    public final byte[] getBytes() {
        return this.data;
    }
}
