/*
 * A ScanPolicy that also carries int filter and byteOnly values. Its constructors pass mode to
 * ScanPolicy for the interval and window presets, and toString prints all four values.
 */
package scan;

import app.ble.BleHelpers;

/**
 * Scan policy with a filter and a byte-only value.
 *
 * @see {@link BaScanPolicy}
 * @see {@link ScanPolicy}
 */
public final class FilteredScanPolicy extends ScanPolicy {

    public final int byteOnly;

    public final int filter;

    /**
     * Mode -1 matches no preset, so interval, window, filter and byteOnly all stay 0.
     */
    public FilteredScanPolicy() {
        super(-1);

        this.byteOnly = 0;
        this.filter   = 0;
    }

    public FilteredScanPolicy(int mode, int byteOnly, int filter) {
        super(mode);

        this.filter   = filter;
        this.byteOnly = byteOnly;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("ScanPolicy{interval=");
        builder.append(interval);
        builder.append(", window=");
        builder.append(window);
        builder.append(", filter=");
        // appendHexAndText writes filter into builder and is also given the ", byteOnly=" label;
        // byteOnly is then printed in hex, for example 255 as ff.
        BleHelpers.appendHexAndText(filter, builder, ", byteOnly=");
        return builder.append(Integer.toHexString(byteOnly)).append('}').toString();
    }

}
