package helpers;

import java.io.Closeable;
import java.io.IOException;

import mapview.ItemList;

/** The schema readers' list and cursor helpers. */
public final class BundleParcelHelper {

    private BundleParcelHelper() {
    }

    /** Ends the building of a list: the rows stay in the order they were read. */
    public static ItemList toSortedList(ItemList list) {
        return list;
    }

    /**
     * Closes the resource after a block: a failure to close is added to the block's own failure,
     * or thrown when the block ended normally.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            if (cause == null) {
                throw new IllegalStateException(e);
            }
            cause.addSuppressed(e);
        }
    }
}
