package scan;

import android.util.ArraySet;

import java.util.ArrayList;

import logging.Logger;

/**
 * Scan policy with scan filters and an optional set of IDs.
 *
 * @see {@link FilteredScanPolicy}
 * @see {@link ScanPolicy}
 */
public final class BaScanPolicy extends ScanPolicy {

    public ArraySet<Integer> ids;

    public final ArrayList filters;

    /**
     * Mode -1 matches no preset, so interval and window stay 0. Filters start empty and ids stays
     * null.
     */
    public BaScanPolicy() {
        super(-1);
        this.filters = new ArrayList<>(0);
    }

    public BaScanPolicy(int mode, ArrayList filters, ArraySet<Integer> ids) {
        super(mode);
        new ArrayList<>(0);
        this.filters = filters;
        this.ids = ids;
    }

    /**
     * Takes interval and window directly with no mode preset, and mode is left at -1.
     */
    public BaScanPolicy(int interval, int window, ArrayList filters, ArraySet<Integer> ids) {
        this.mode = -1;
        this.interval = interval;
        this.window   = window;
        new ArrayList<>(0);
        this.filters = filters;
        this.ids = ids;
    }

    @Override
    final public String toString() {
        // IDs appear only when set. Interval, window and filters appear only when Logger.logEnabled.
        return "BAScanPolicy{"
                + (ids == null ? "" : (", IDs=" + ids))
                + (Logger.logEnabled ? ("interval=" + interval + ", window=" + window + ", filters=" + Logger.formatList(filters))
                                  : "")
                + '}'
        ;
    }

}
