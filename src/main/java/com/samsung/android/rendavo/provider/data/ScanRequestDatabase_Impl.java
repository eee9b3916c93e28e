/*
 * Room implementation of ScanRequestDatabase for a single table, scan_request. createOpenHelper
 * wires the SQLite helper to a DatabaseOpenCallback. That callback uses initConnection to store
 * the open connection and start change tracking. The DAO is created lazily, at most once per
 * database instance, using double-checked locking on a volatile field. clearAllTables empties the
 * table inside a transaction and then compacts the file.
 */
package com.samsung.android.rendavo.provider.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.store.DatabaseOpenCallback;

import android.content.Context;
import android.net.Uri;

import data.request.ScanRequestDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class ScanRequestDatabase_Impl extends ScanRequestDatabase {
    public volatile ScanRequestDao _scanRequestDao;
    public volatile SupportSQLiteDatabase connection;
    public ArrayList callbacks;

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        HashMap map = new HashMap(0);
        HashMap map2 = new HashMap(0);
        return new InvalidationTracker(this, map, map2, "scan_request");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper checks the two hash strings against the schema identity stored in the
        // file when the database opens.
        RoomOpenHelper clientConfig = new RoomOpenHelper(configuration, new DatabaseOpenCallback(this, 1), "b5c5b41f8a9bd9084d18275cc3a4211b", "a4cf90484da8aa03103372a2e02983a1");
        Context context = configuration.context;
        Intrinsics.checkNotNull(context, "context");
        SupportSQLiteOpenHelper.Configuration sQLiteOpenHelperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(context).name(configuration.name).callback(clientConfig).build();
        // The helper itself comes from the factory in the configuration, with the database name
        // and the Room callback attached.
        return configuration.sqliteOpenHelperFactory.create(sQLiteOpenHelperConfiguration);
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
        // Each DAO class maps to the type converters it needs, and an empty list means
        // ScanRequestDao needs none.
        HashMap hashMap = new HashMap();
        // Reading the field loads the DAO class.
        Uri contentUri = ScanRequestDao.REQUEST_LIST_URI;
        hashMap.put(ScanRequestDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public final void clearAllTables() {
        // The delete runs in a transaction and must not run on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `scan_request`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // A full WAL checkpoint is run after the transaction ends, so the deleted rows are
            // written back to the main database file.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public void init(DatabaseConfiguration configuration) {
        super.init(configuration);
        // The copy is taken after super.init has set mCallbacks, and a null list stays null.
        callbacks = mCallbacks == null ? null : new ArrayList(mCallbacks);
    }

    /**
     * Room keeps the open database, its callbacks and the tracker set-up protected: the open
     * callback (DatabaseOpenCallback, id 1) reaches them here.
     */
    public final void initConnection(SupportSQLiteDatabase db) {
        // The handle is stored where Room's own methods read it, then change tracking is set up on
        // the same connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }

    @Override
    public final ScanRequestDao getScanRequestDao() {
        ScanRequestDao scanRequestDao;
        // The fast path returns an existing DAO without locking. The synchronized block re-checks
        // the field, so two racing threads still share one DAO.
        if (_scanRequestDao != null) {
            return _scanRequestDao;
        }
        synchronized (this) {
            if (_scanRequestDao == null) {
                _scanRequestDao = new ScanRequestDao(this);
            }
            scanRequestDao = _scanRequestDao;
        }
        return scanRequestDao;
    }
}
