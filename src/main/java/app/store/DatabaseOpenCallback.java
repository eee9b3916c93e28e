/*
 * Supplies Room's open-helper hooks for three single-table databases, picked by mId: 0 for
 * SimpleBaseDeviceDatabase_Impl with mcf_simple_device_table, 1 for ScanRequestDatabase_Impl with
 * scan_request, and any other value for ResourceDatabase_Impl with mcfds_resource_table. Room's
 * open helper drives the hooks: createAllTables and onCreate for a new file, onPreMigrate,
 * dropAllTables and onValidateSchema around version changes, and onOpen once the schema is
 * accepted. Each hook casts the shared database field to the class that mId names, so a mismatched
 * pair given to the constructor throws ClassCastException. The expected columns in
 * onValidateSchema must agree with the SQL in createAllTables.
 */
package app.store;

import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.ble.BleHelpers;

import com.samsung.android.mcfcore.continuity.resourcesharing.db.ResourceDatabase_Impl;
import com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDeviceDatabase_Impl;
import com.samsung.android.rendavo.provider.data.ScanRequestDatabase_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import androidx.room.RoomDatabase;

public final class DatabaseOpenCallback extends RoomOpenHelper.Delegate {
    /**
     * Every hook casts this to one of the three generated database classes according to mId, and
     * onOpen stores the live connection into it.
     */
    public final RoomDatabase database;
    /**
     * Only 0 and 1 have their own branches; every other value, negative ones included, falls to
     * the ResourceDatabase_Impl branch in each switch.
     */
    public final int mId;

    public DatabaseOpenCallback(RoomDatabase serviceRegistry, int i) {
        // All three variants report schema version 1 to RoomOpenHelper.Delegate.
        super(1);
        this.mId = i;
        this.database = serviceRegistry;
    }

    @Override
    public final void onOpen(SupportSQLiteDatabase connectionOwner) {
        // Each branch stores the connection on the database before calling initConnection, then
        // inspects the callbacks list: a null or empty list returns normally, while any entry
        // reaches the throw built by BleHelpers.illegalCast.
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

    @Override
    public final void onPreMigrate(SupportSQLiteDatabase connectionOwner) {
        // All three branches do the same thing: DBUtil.dropFtsSyncTriggers removes FTS sync
        // triggers from the connection before Room runs migrations.
        switch (this.mId) {
            case 0:
                DBUtil.dropFtsSyncTriggers(connectionOwner);
                return;
            case 1:
                DBUtil.dropFtsSyncTriggers(connectionOwner);
                return;
            default:
                DBUtil.dropFtsSyncTriggers(connectionOwner);
                return;
        }
    }

    @Override
    public final ValidationResult onValidateSchema(SupportSQLiteDatabase connectionOwner) {
        // Builds the expected TableInfo for the variant's one table, reads the live one with
        // TableInfo.read and compares them with equals. A mismatch returns an invalid result whose
        // message prints both, so the differing column or key can be read from it.
        switch (this.mId) {
            case 0:
                // The map capacity equals the column count. Every column name, type and NOT NULL
                // flag must mirror the CREATE TABLE in createAllTables, or validation fails on a freshly
                // created table.
                HashMap hashMap = new HashMap(5);
                // The fourth Column argument follows the primary key order in createAllTables. Here
                // device_id is 1 and the other columns are 0.
                hashMap.put("device_id", new Column("device_id", "TEXT", true, 1, null, 1));
                hashMap.put("service_id", new Column("service_id", "INTEGER", true, 0, null, 1));
                hashMap.put("local_nonce", new Column("local_nonce", "BLOB", true, 0, null, 1));
                hashMap.put("remote_nonce", new Column("remote_nonce", "BLOB", true, 0, null, 1));
                hashMap.put("saved_time", new Column("saved_time", "INTEGER", true, 0, null, 1));
                // The two empty sets declare no foreign keys and no indices for this table.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("mcf_simple_device_table", hashMap, hashSet, hashSet2);
                // Reads the actual layout from the open connection; a missing table yields no
                // columns and so never equals the expected info.
                TableInfo found = TableInfo.read(connectionOwner, "mcf_simple_device_table");
                if (!tableInfo.equals(found)) {
                    return new ValidationResult(false, "mcf_simple_device_table(com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDevice).\n Expected:\n" + tableInfo + "\n Found:\n" + found);
                }
                return new ValidationResult(true, null);
            case 1:
                // pkg_name and id carry positions 1 and 2 because scan_request has the composite
                // PRIMARY KEY(pkg_name, id); swapping them would fail against a table built by
                // createAllTables.
                HashMap hashMap2 = new HashMap(3);
                hashMap2.put("pkg_name", new Column("pkg_name", "TEXT", true, 1, null, 1));
                hashMap2.put("id", new Column("id", "INTEGER", true, 2, null, 1));
                hashMap2.put("obj", new Column("obj", "TEXT", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(0);
                TableInfo tableInfo2 = new TableInfo("scan_request", hashMap2, hashSet3, hashSet4);
                TableInfo found2 = TableInfo.read(connectionOwner, "scan_request");
                if (!tableInfo2.equals(found2)) {
                    return new ValidationResult(false, "scan_request(com.samsung.android.rendavo.provider.data.ScanRequestEntity).\n Expected:\n" + tableInfo2 + "\n Found:\n" + found2);
                }
                return new ValidationResult(true, null);
            default:
                // Four columns, with column_bt_mac alone as the primary key at position 1, mirror
                // the CREATE TABLE for mcfds_resource_table.
                HashMap hashMap3 = new HashMap(4);
                hashMap3.put("column_bt_mac", new Column("column_bt_mac", "TEXT", true, 1, null, 1));
                hashMap3.put("column_resource", new Column("column_resource", "INTEGER", true, 0, null, 1));
                hashMap3.put("column_sequence", new Column("column_sequence", "TEXT", true, 0, null, 1));
                hashMap3.put("column_last_modified", new Column("column_last_modified", "INTEGER", true, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(0);
                TableInfo tableInfo3 = new TableInfo("mcfds_resource_table", hashMap3, hashSet5, hashSet6);
                TableInfo found3 = TableInfo.read(connectionOwner, "mcfds_resource_table");
                if (!tableInfo3.equals(found3)) {
                    return new ValidationResult(false, "mcfds_resource_table(com.samsung.android.mcfcore.continuity.resourcesharing.db.ResourceTable).\n Expected:\n" + tableInfo3 + "\n Found:\n" + found3);
                }
                return new ValidationResult(true, null);
        }
    }

    @Override
    public final void createAllTables(SupportSQLiteDatabase connectionOwner) {
        // Each branch creates its entity table and room_master_table with IF NOT EXISTS, which
        // leaves existing tables untouched. INSERT OR REPLACE then writes the variant's identity
        // hash into the fixed row, so repeated runs keep exactly one row.
        switch (this.mId) {
            case 0:
                connectionOwner.execSQL("CREATE TABLE IF NOT EXISTS `mcf_simple_device_table` (`device_id` TEXT NOT NULL, `service_id` INTEGER NOT NULL, `local_nonce` BLOB NOT NULL, `remote_nonce` BLOB NOT NULL, `saved_time` INTEGER NOT NULL, PRIMARY KEY(`device_id`))");
                connectionOwner.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room compares this stored identity hash with the one it expects on later opens,
                // so it has to change together with the table definitions above.
                connectionOwner.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6c5b8b271c8bc374c36c38a9b4d48298')");
                return;
            case 1:
                connectionOwner.execSQL("CREATE TABLE IF NOT EXISTS `scan_request` (`pkg_name` TEXT NOT NULL, `id` INTEGER NOT NULL, `obj` TEXT NOT NULL, PRIMARY KEY(`pkg_name`, `id`))");
                connectionOwner.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                connectionOwner.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b5c5b41f8a9bd9084d18275cc3a4211b')");
                return;
            default:
                connectionOwner.execSQL("CREATE TABLE IF NOT EXISTS `mcfds_resource_table` (`column_bt_mac` TEXT NOT NULL, `column_resource` INTEGER NOT NULL, `column_sequence` TEXT NOT NULL, `column_last_modified` INTEGER NOT NULL, PRIMARY KEY(`column_bt_mac`))");
                connectionOwner.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                connectionOwner.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'afbc069227fc55a739f7e2d29094b1b4')");
                return;
        }
    }

    @Override
    public final void dropAllTables(SupportSQLiteDatabase connectionOwner) {
        // Drops only the entity table; room_master_table stays, and Room's following
        // createAllTables replaces its row. The callbacks list is then checked as in onOpen.
        RoomDatabase serviceRegistry = this.database;
        switch (this.mId) {
            case 0:
                connectionOwner.execSQL("DROP TABLE IF EXISTS `mcf_simple_device_table`");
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
                connectionOwner.execSQL("DROP TABLE IF EXISTS `scan_request`");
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
                connectionOwner.execSQL("DROP TABLE IF EXISTS `mcfds_resource_table`");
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

    @Override
    public final void onCreate(SupportSQLiteDatabase connectionOwner) {
        // Runs no SQL. Its only work is the callbacks check used in onOpen, so a new database with
        // registered callbacks fails here after its tables were created.
        RoomDatabase serviceRegistry = this.database;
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
