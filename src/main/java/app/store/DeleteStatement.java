package app.store;

import advertise.BleAdvertiser;

import database.ServiceRegistry;

/**
 * statementId selects the SQL that getLabel returns. Ids 0 and 1 target mcf_simple_device_table,
 * and ids 2 and 3 target scan_request.
 */
public final class DeleteStatement extends BleAdvertiser {
    public final int statementId;

    public DeleteStatement(ServiceRegistry serviceRegistry, int i) {
        super(serviceRegistry);
        this.statementId = i;
    }

    @Override // advertise.BleAdvertiser
    public final String getLabel() {
        switch (this.statementId) {
            case 0:
                return "DELETE FROM `mcf_simple_device_table` WHERE `device_id` = ?";
            case 1:
                return "DELETE FROM mcf_simple_device_table";
            case 2:
                return "DELETE FROM scan_request WHERE pkg_name=? AND id=?";
            case 3:
                return "DELETE FROM scan_request WHERE pkg_name=?";
            // Any other id deletes every scan_request row.
            default:
                return "DELETE FROM scan_request";
        }
    }
}
