package app.availability;

import java.util.Arrays;

/**
 * A signing certificate, compared by its bytes; the hash covers the first 25 bytes given to the
 * constructor.
 */
public abstract class BaseScanData {
    public final int hash;

    public BaseScanData(byte[] prefix) {
        this.hash = Arrays.hashCode(prefix);
    }

    public abstract byte[] getBytes();

    @Override
    public boolean equals(Object other) {
        return other instanceof BaseScanData && ((BaseScanData) other).hash == hash && Arrays.equals(getBytes(), ((BaseScanData) other).getBytes());
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
