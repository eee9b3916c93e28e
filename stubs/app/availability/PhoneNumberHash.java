package app.availability;

/**
 * Stand-in for the trusted signing certificates of the remote platform services. None is known on
 * this host: both entries are empty, so no real package signature matches them.
 */
public final class PhoneNumberHash {
    public static final BaseScanData first = new RawScanData(new byte[0]);
    public static final BaseScanData second = new RawScanData(new byte[0]);

    private PhoneNumberHash() {
    }
}
