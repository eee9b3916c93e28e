package app.store;

import app.connection.ConnectionKey;

import app.ble.BleHelpers;

import app.mcf.util.McfHelper;

import sql.ConnectionOwner;

import schema.Column;
import schema.TableInfo;

import com.samsung.android.mcfcore.continuity.resourcesharing.db.ResourceDatabase_Impl;
import com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDeviceDatabase_Impl;
import com.samsung.android.rendavo.provider.data.ScanRequestDatabase_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import database.ServiceRegistry;

/**
 * mId picks the database: 0 is SimpleBaseDeviceDatabase_Impl, 1 is ScanRequestDatabase_Impl, and
 * any other value is ResourceDatabase_Impl. Every override casts database by mId, so the two must
 * agree or a ClassCastException follows.
 */
public final class DatabaseOpenCallback extends McfHelper {
    public final ServiceRegistry database;
    public final int mId;

    public DatabaseOpenCallback(ServiceRegistry serviceRegistry, int i) {
        this.mId = i;
        this.database = serviceRegistry;
    }

    @Override // app.mcf.util.McfHelper
    public final void createAllTables(ConnectionOwner connectionOwner) throws CloneNotSupportedException {
        switch (this.mId) {
            case 0:
                SimpleBaseDeviceDatabase_Impl simpleBaseDeviceDatabase_Impl = (SimpleBaseDeviceDatabase_Impl) this.database;
                int i = SimpleBaseDeviceDatabase_Impl.typeId;
                simpleBaseDeviceDatabase_Impl.connection = connectionOwner;
                ((SimpleBaseDeviceDatabase_Impl) this.database).initConnection(connectionOwner);
                ArrayList arrayList = ((SimpleBaseDeviceDatabase_Impl) this.database).callbacks;
                if (arrayList != null) {
                    Iterator it = arrayList.iterator();
                    if (it.hasNext()) {
                        throw BleHelpers.illegalCast(it);
                    }
                    return;
                }
                return;
            case 1:
                ((ScanRequestDatabase_Impl) this.database).connection = connectionOwner;
                ((ScanRequestDatabase_Impl) this.database).initConnection(connectionOwner);
                ArrayList arrayList2 = ((ScanRequestDatabase_Impl) this.database).callbacks;
                if (arrayList2 != null) {
                    Iterator it2 = arrayList2.iterator();
                    if (it2.hasNext()) {
                        throw BleHelpers.illegalCast(it2);
                    }
                    return;
                }
                return;
            default:
                ((ResourceDatabase_Impl) this.database).connection = connectionOwner;
                ((ResourceDatabase_Impl) this.database).initConnection(connectionOwner);
                ArrayList arrayList3 = ((ResourceDatabase_Impl) this.database).callbacks;
                if (arrayList3 != null) {
                    Iterator it3 = arrayList3.iterator();
                    if (it3.hasNext()) {
                        throw BleHelpers.illegalCast(it3);
                    }
                    return;
                }
                return;
        }
    }

    @Override // app.mcf.util.McfHelper
    public final void dropAllTables(ConnectionOwner connectionOwner) {
        // Every mId runs the same trigger cleanup, so this method does not depend on which
        // database it serves.
        switch (this.mId) {
            case 0:
                McfHelper.dropFtsSyncTriggers(connectionOwner);
                return;
            case 1:
                McfHelper.dropFtsSyncTriggers(connectionOwner);
                return;
            default:
                McfHelper.dropFtsSyncTriggers(connectionOwner);
                return;
        }
    }

    @Override // app.mcf.util.McfHelper
    public final ConnectionKey onValidateSchema(ConnectionOwner connectionOwner) {
        switch (this.mId) {
            case 0:
                // The map capacity equals the column count. Every column name, type and NOT NULL
                // flag must mirror the CREATE TABLE in onCreate, or validation fails on a freshly
                // created table.
                HashMap hashMap = new HashMap(5);
                // The first Column argument follows the primary key order in onCreate. Here
                // device_id is 1 and the other columns are 0.
                hashMap.put("device_id", new Column(1, 1, "device_id", "TEXT", null, true));
                hashMap.put("service_id", new Column(0, 1, "service_id", "INTEGER", null, true));
                hashMap.put("local_nonce", new Column(0, 1, "local_nonce", "BLOB", null, true));
                hashMap.put("remote_nonce", new Column(0, 1, "remote_nonce", "BLOB", null, true));
                hashMap.put("saved_time", new Column(0, 1, "saved_time", "INTEGER", null, true));
                // Both sets are empty, and TableInfo.equals needs the read table to match them as
                // well.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("mcf_simple_device_table", hashMap, hashSet, hashSet2);
                TableInfo found = TableInfo.read(connectionOwner, "mcf_simple_device_table");
                if (!tableInfo.equals(found)) {
                    return new ConnectionKey(false, "mcf_simple_device_table(com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDevice).\n Expected:\n" + tableInfo + "\n Found:\n" + found);
                }
                return new ConnectionKey(true, null);
            case 1:
                HashMap hashMap2 = new HashMap(3);
                hashMap2.put("pkg_name", new Column(1, 1, "pkg_name", "TEXT", null, true));
                // pkg_name is 1 and id is 2, the same order as PRIMARY KEY(`pkg_name`, `id`).
                hashMap2.put("id", new Column(2, 1, "id", "INTEGER", null, true));
                hashMap2.put("obj", new Column(0, 1, "obj", "TEXT", null, true));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(0);
                TableInfo tableInfo2 = new TableInfo("scan_request", hashMap2, hashSet3, hashSet4);
                TableInfo found2 = TableInfo.read(connectionOwner, "scan_request");
                if (!tableInfo2.equals(found2)) {
                    return new ConnectionKey(false, "scan_request(com.samsung.android.rendavo.provider.data.ScanRequestEntity).\n Expected:\n" + tableInfo2 + "\n Found:\n" + found2);
                }
                return new ConnectionKey(true, null);
            default:
                HashMap hashMap3 = new HashMap(4);
                // column_bt_mac alone is marked 1, matching its single-column primary key.
                hashMap3.put("column_bt_mac", new Column(1, 1, "column_bt_mac", "TEXT", null, true));
                hashMap3.put("column_resource", new Column(0, 1, "column_resource", "INTEGER", null, true));
                hashMap3.put("column_sequence", new Column(0, 1, "column_sequence", "TEXT", null, true));
                hashMap3.put("column_last_modified", new Column(0, 1, "column_last_modified", "INTEGER", null, true));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(0);
                TableInfo tableInfo3 = new TableInfo("mcfds_resource_table", hashMap3, hashSet5, hashSet6);
                TableInfo found3 = TableInfo.read(connectionOwner, "mcfds_resource_table");
                if (!tableInfo3.equals(found3)) {
                    return new ConnectionKey(false, "mcfds_resource_table(com.samsung.android.mcfcore.continuity.resourcesharing.db.ResourceTable).\n Expected:\n" + tableInfo3 + "\n Found:\n" + found3);
                }
                return new ConnectionKey(true, null);
        }
    }

    @Override // app.mcf.util.McfHelper
    public final void onCreate(ConnectionOwner connectionOwner) {
        switch (this.mId) {
            case 0:
                connectionOwner.execSql("CREATE TABLE IF NOT EXISTS `mcf_simple_device_table` (`device_id` TEXT NOT NULL, `service_id` INTEGER NOT NULL, `local_nonce` BLOB NOT NULL, `remote_nonce` BLOB NOT NULL, `saved_time` INTEGER NOT NULL, PRIMARY KEY(`device_id`))");
                // All three databases create the same master table, and each writes only its own
                // hash string.
                connectionOwner.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                connectionOwner.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6c5b8b271c8bc374c36c38a9b4d48298')");
                return;
            case 1:
                connectionOwner.execSql("CREATE TABLE IF NOT EXISTS `scan_request` (`pkg_name` TEXT NOT NULL, `id` INTEGER NOT NULL, `obj` TEXT NOT NULL, PRIMARY KEY(`pkg_name`, `id`))");
                connectionOwner.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                connectionOwner.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b5c5b41f8a9bd9084d18275cc3a4211b')");
                return;
            default:
                connectionOwner.execSql("CREATE TABLE IF NOT EXISTS `mcfds_resource_table` (`column_bt_mac` TEXT NOT NULL, `column_resource` INTEGER NOT NULL, `column_sequence` TEXT NOT NULL, `column_last_modified` INTEGER NOT NULL, PRIMARY KEY(`column_bt_mac`))");
                connectionOwner.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                connectionOwner.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'afbc069227fc55a739f7e2d29094b1b4')");
                return;
        }
    }

    @Override // app.mcf.util.McfHelper
    public final void onOpen(ConnectionOwner connectionOwner) {
        ServiceRegistry serviceRegistry = this.database;
        switch (this.mId) {
            case 0:
                connectionOwner.execSql("DROP TABLE IF EXISTS `mcf_simple_device_table`");
                int i = SimpleBaseDeviceDatabase_Impl.typeId;
                ArrayList arrayList = ((SimpleBaseDeviceDatabase_Impl) serviceRegistry).callbacks;
                if (arrayList != null) {
                    Iterator it = arrayList.iterator();
                    if (it.hasNext()) {
                        throw BleHelpers.illegalCast(it);
                    }
                    return;
                }
                return;
            case 1:
                connectionOwner.execSql("DROP TABLE IF EXISTS `scan_request`");
                ArrayList arrayList2 = ((ScanRequestDatabase_Impl) serviceRegistry).callbacks;
                if (arrayList2 != null) {
                    Iterator it2 = arrayList2.iterator();
                    if (it2.hasNext()) {
                        throw BleHelpers.illegalCast(it2);
                    }
                    return;
                }
                return;
            default:
                connectionOwner.execSql("DROP TABLE IF EXISTS `mcfds_resource_table`");
                ArrayList arrayList3 = ((ResourceDatabase_Impl) serviceRegistry).callbacks;
                if (arrayList3 != null) {
                    Iterator it3 = arrayList3.iterator();
                    if (it3.hasNext()) {
                        throw BleHelpers.illegalCast(it3);
                    }
                    return;
                }
                return;
        }
    }

    @Override // app.mcf.util.McfHelper
    public final void onDestroy() {
        ServiceRegistry serviceRegistry = this.database;
        switch (this.mId) {
            case 0:
                int i = SimpleBaseDeviceDatabase_Impl.typeId;
                ArrayList arrayList = ((SimpleBaseDeviceDatabase_Impl) serviceRegistry).callbacks;
                if (arrayList != null) {
                    Iterator it = arrayList.iterator();
                    if (it.hasNext()) {
                        throw BleHelpers.illegalCast(it);
                    }
                    return;
                }
                return;
            case 1:
                ArrayList arrayList2 = ((ScanRequestDatabase_Impl) serviceRegistry).callbacks;
                if (arrayList2 != null) {
                    Iterator it2 = arrayList2.iterator();
                    if (it2.hasNext()) {
                        throw BleHelpers.illegalCast(it2);
                    }
                    return;
                }
                return;
            default:
                ArrayList arrayList3 = ((ResourceDatabase_Impl) serviceRegistry).callbacks;
                if (arrayList3 != null) {
                    Iterator it3 = arrayList3.iterator();
                    if (it3.hasNext()) {
                        throw BleHelpers.illegalCast(it3);
                    }
                    return;
                }
                return;
        }
    }
}
