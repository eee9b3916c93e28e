/*
 * Unchecked exception with three constructors: a plain message, a wrapped cause, or a message
 * followed by a parcel's current data position and size.
 */
package di;

import android.os.Parcel;

public final class ParcelableException extends RuntimeException {
    public ParcelableException(final String string, final Parcel parcel) {
        // The 41 only sets the builder's starting capacity; a longer message simply makes the
        // builder grow.
        super(new StringBuilder(String.valueOf(string).length() + 41).append(string).append(" Parcel: pos=")
                .append(parcel.dataPosition()).append(" size=").append(parcel.dataSize()).toString());
    }

    public ParcelableException(final String s) {
        super(s);
    }

    public ParcelableException(final Throwable t) {
        super(t);
    }
}
