/*
 * Supplies Room's generated parts for mcf_simple_device_table: an invalidation tracker, an open
 * helper built around DatabaseOpenCallback, a wipe of the table and a DAO built lazily. init keeps
 * a copy of Room's callbacks. initConnection hands the opened database to Room's protected state.
 */
package com.samsung.android.mcfcore.nearby.network.ble.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.store.DatabaseOpenCallback;
import app.store.DeleteStatement;
import app.store.LegacyBleManager;
import app.store.RecordInsertAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SimpleBaseDeviceDatabase_Impl extends SimpleBaseDeviceDatabase {
    /**
     * The id handed to DatabaseOpenCallback together with this database.
     */
    public static final int typeId = 0;
    public volatile LegacyBleManager _simpleBaseDeviceDao;
    public volatile SupportSQLiteDatabase connection;
    public ArrayList callbacks;

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so both maps are empty and only the one table is
        // observed.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "mcf_simple_device_table");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The string is the schema identity hash that RoomOpenHelper compares with the one stored
        // in the database when it opens.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new DatabaseOpenCallback(this, typeId), "6c5b8b271c8bc374c36c38a9b4d48298");
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build());
    }

    @Override
    public final void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `mcf_simple_device_table`");
            setTransactionSuccessful();
        } finally {
            // The checkpoint and VACUUM run only after the transaction ends. SQLite refuses VACUUM
            // inside a transaction, so it is skipped while an outer transaction is still open.
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final List getAutoMigrations(Map map) {
        return new ArrayList();
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public final Map getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(LegacyBleManager.class, new ArrayList());
        return hashMap;
    }

    @Override
    public void init(DatabaseConfiguration configuration) {
        super.init(configuration);
        // Copies Room's protected callback list so the open callback can read it. The field stays
        // null when Room has none.
        callbacks = mCallbacks == null ? null : new ArrayList(mCallbacks);
    }

    /**
     * Room keeps the open database, its callbacks and the tracker set-up protected: the open
     * callback (DatabaseOpenCallback, id 0) reaches them here.
     */
    public final void initConnection(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }

    /**
     * The DAO reads through this database (gattServer), inserts rows with subscriber and deletes
     * them all with caster.
     */
    @Override
    public final LegacyBleManager simpleBaseDeviceDao() {
        if (_simpleBaseDeviceDao != null) {
            return _simpleBaseDeviceDao;
        }
        // The volatile read above skips the lock once the DAO exists. The second check under the
        // lock stops two threads from each building one.
        synchronized (this) {
            if (_simpleBaseDeviceDao == null) {
                LegacyBleManager dao = new LegacyBleManager();
                dao.gattServer = this;
                dao.subscriber = new RecordInsertAdapter(this, 0);
                dao.caster = new DeleteStatement(this, 1);
                _simpleBaseDeviceDao = dao;
            }
            return _simpleBaseDeviceDao;
        }
    }
}
