/*
 * Closeable sink that takes bytes, null, double, string and long values, each addressed by the
 * column index it fills.
 */
package ble.core;

import java.io.Closeable;

public interface ValueSink
    extends Closeable {

    void writeBytes(
            int columnIndex,
            byte[] value);

    void writeNull(
            int columnIndex);

    void writeDouble(
            int columnIndex,
            double value);

    void writeString(
            int columnIndex,
            String value);

    void writeLong(
            int columnIndex,
            long value);

}
