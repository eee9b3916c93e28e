/*
 * Holds the default array of the two PhoneNumberHash scan entries.
 */
package app.availability;

public abstract class DefaultScanFilters {

    public static final BaseScanData[] defaults = new BaseScanData[] {
        PhoneNumberHash.first,
        PhoneNumberHash.second
    };
}
