/*
 * Wraps a single ScanFilter so that a list of wrappers can be unwrapped into a plain ArrayList of
 * filters.
 */
package filter;

import android.bluetooth.le.ScanFilter;

import java.util.ArrayList;
import java.util.List;

public final class ScanFilterWrapper {
    public final ScanFilter scanFilter;

    public ScanFilterWrapper(ScanFilter filter) {
        this.scanFilter = filter;
    }

    public static ArrayList<ScanFilter> toScanFilters(List<ScanFilterWrapper> list) {
        // The result is presized to the input and keeps its order; a null element throws
        // NullPointerException when its field is read.
        ArrayList<ScanFilter> filters = new ArrayList<>(list.size());
        for (ScanFilterWrapper filter : list) {
            filters.add(filter.scanFilter);
        }
        return filters;
    }

}
