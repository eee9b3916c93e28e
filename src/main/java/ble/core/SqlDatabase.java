/*
 * Closeable database handle that toggles write-ahead logging and exposes a SupportSQLiteDatabase.
 */
package ble.core;

import java.io.Closeable;

public interface SqlDatabase
    extends Closeable {

    void setWriteAheadLoggingEnabled(
            boolean enabled);

    androidx.sqlite.db.SupportSQLiteDatabase getStatement();

}
