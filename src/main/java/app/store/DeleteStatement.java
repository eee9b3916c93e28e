/*
 * Hands one of five fixed DELETE statements to Room's SharedSQLiteStatement, which compiles the
 * text from createQuery once and reuses it for this instance.
 */
package app.store;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * statementId selects the SQL that createQuery returns. Ids 0 and 1 target mcf_simple_device_table,
 * and ids 2 and 3 target scan_request.
 */
public final class DeleteStatement extends SharedSQLiteStatement {
    public final int statementId;

    public DeleteStatement(RoomDatabase serviceRegistry, int i) {
        super(serviceRegistry);
        this.statementId = i;
    }

    @Override
    public final String createQuery() {
        switch (this.statementId) {
            case 0:
                return "DELETE FROM `mcf_simple_device_table` WHERE `device_id` = ?";
            case 1:
                return "DELETE FROM mcf_simple_device_table";
            case 2:
                return "DELETE FROM scan_request WHERE pkg_name=? AND id=?";
            case 3:
                return "DELETE FROM scan_request WHERE pkg_name=?";
            // Any id outside 0 to 3, negative ones included, falls to this unconditional delete
            // that empties scan_request.
            default:
                return "DELETE FROM scan_request";
        }
    }
}
