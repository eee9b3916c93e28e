/*
 * Room insertion adapter whose kind picks one of two INSERT OR REPLACE statements and the matching
 * binder. Kind 0 writes a DeviceEntry to mcf_simple_device_table, and any other kind writes a
 * ScanRequestEntity to scan_request. Room prepares the statement from createQuery and calls bind
 * once per inserted object, so each object passed must match kind or the cast in bind fails. A row
 * whose key already exists is replaced rather than rejected.
 */
package app.store;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import data.request.ScanRequestEntity;

public final class RecordInsertAdapter extends EntityInsertionAdapter<Object> {
    /**
     * 0 selects the device table; every other value selects the scan request table.
     */
    public final int kind;

    public RecordInsertAdapter(RoomDatabase serviceRegistry, final int n) {
        super(serviceRegistry);
        this.kind = n;
    }

    @Override
    public final String createQuery() {
        switch (kind) {
            case 0: {
                return "INSERT OR REPLACE INTO `mcf_simple_device_table` (`device_id`,`service_id`,`local_nonce`,`remote_nonce`,`saved_time`) VALUES (?,?,?,?,?)";
            }
            default: {
                return "INSERT OR REPLACE INTO `scan_request` (`pkg_name`,`id`,`obj`) VALUES (?,?,?)";
            }
        }
    }

    /**
     * Parameter indices are 1-based and follow the column order in createQuery. Null fields are bound
     * explicitly as NULL.
     */
    @Override
    public final void bind(SupportSQLiteStatement statement, final Object o) {
        // n is 2, so the scan request branch binds pkg_name at index 1 and id at index 2, with obj
        // fixed at 3.
        int n = 2;
        switch (kind) {
            case 0: {
                final DeviceEntry deviceEntry = (DeviceEntry)o;
                if (deviceEntry.deviceId == null) {
                    statement.bindNull(1);
                }
                else {
                    statement.bindString(1, deviceEntry.deviceId);
                }
                // serviceId is an int widened to long for bindLong; savedTime is the creation time
                // in milliseconds set by DeviceEntry.
                statement.bindLong(2, deviceEntry.serviceId);
                if (deviceEntry.localNonce == null) {
                    statement.bindNull(3);
                }
                else {
                    statement.bindBlob(3, deviceEntry.localNonce);
                }
                if (deviceEntry.remoteNonce == null) {
                    statement.bindNull(4);
                }
                else {
                    statement.bindBlob(4, deviceEntry.remoteNonce);
                }
                statement.bindLong(5, deviceEntry.savedTime);
                return;
            }
            default: {
                // Any kind other than 0 casts the object to ScanRequestEntity, and a null package
                // name or request JSON is stored as SQL NULL.
                final ScanRequestEntity scanRequestEntity = (ScanRequestEntity)o;
                if (scanRequestEntity.packageName == null) {
                    statement.bindNull(n - 1);
                }
                else {
                    statement.bindString(n - 1, scanRequestEntity.packageName);
                }
                statement.bindLong(n, scanRequestEntity.requestId);
                if (scanRequestEntity.requestJson == null) {
                    statement.bindNull(3);
                }
                else {
                    statement.bindString(3, scanRequestEntity.requestJson);
                }
            }
        }
    }
}
