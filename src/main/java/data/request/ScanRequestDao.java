/*
 * Data access for the scan_request table, built on Room's pooled statements. Deletes run a shared
 * statement inside a transaction, release it in finally, and call notifyChanges only when rows
 * were removed. insert always notifies the list URI, and on the first stored row also notifies the
 * state URI and sends a start-delegation broadcast. Every method calls assertNotMainThread, so
 * callers must stay off the main thread.
 */
package data.request;

import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.store.DeleteStatement;
import app.store.RecordInsertAdapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.rendavo.provider.data.ScanRequestDatabase_Impl;

import java.util.ArrayList;

import logging.Logger;

public final class ScanRequestDao {
    public final ScanRequestDatabase_Impl database;
    /**
     * Observers on this URI hear about every insert and every delete that removed rows;
     * RequestObserver in mode 0 reacts to it.
     */
    public static final Uri REQUEST_LIST_URI = Uri.parse("content://com.samsung.android.rendavo.provider/requestList");
    /**
     * Notified when an insert lands in an empty table, or when a delete leaves the table empty.
     */
    public static final Uri STATE_CHANGE_URI = Uri.parse("content://com.samsung.android.rendavo.provider/changeState");
    public final RecordInsertAdapter insertStatement;
    public final DeleteStatement deleteByIdStatement;
    public final DeleteStatement deleteByPackageStatement;
    public final DeleteStatement deleteAllStatement;

    public ScanRequestDao(ScanRequestDatabase_Impl db) {
        this.database = db;
        // Each statement is built once and reused through acquire and release, which is why every
        // method returns it in a finally block.
        this.insertStatement = new RecordInsertAdapter(db, 1);
        this.deleteByIdStatement = new DeleteStatement(db, 2);
        this.deleteByPackageStatement = new DeleteStatement(db, 3);
        this.deleteAllStatement = new DeleteStatement(db, 4);
    }

    public final void deleteAll(ContentResolver resolver) throws CloneNotSupportedException {
        Logger.trace("ScanRequestDao", "deleteAllRequest", "");
        ScanRequestDatabase_Impl db = this.database;
        // Room throws here on the main thread unless the database allows main-thread queries.
        db.assertNotMainThread();
        SharedSQLiteStatement pool = this.deleteAllStatement;
        SupportSQLiteStatement stmt = pool.acquire();
        int rowsAffected;
        try {
            db.beginTransaction();
            try {
                // If executeUpdateDelete throws, the transaction ends without being marked
                // successful and rolls back. The statement is still released, and the exception
                // propagates before any notification.
                rowsAffected = stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            pool.release(stmt);
        }
        // No rows removed means no notification, so observers are not woken by a delete that
        // changed nothing.
        if (rowsAffected == 0) {
            return;
        }
        notifyChanges(resolver);
    }

    public final void deleteById(String pkg, int id, ContentResolver resolver) throws CloneNotSupportedException {
        Logger.trace("ScanRequestDao", "deleteById", pkg + "/" + id);
        ScanRequestDatabase_Impl db = this.database;
        db.assertNotMainThread();
        SharedSQLiteStatement pool = this.deleteByIdStatement;
        SupportSQLiteStatement stmt = pool.acquire();
        // Parameters are bound before the transaction starts: index 1 is the package name and
        // index 2 is the id.
        stmt.bindString(1, pkg);
        stmt.bindLong(2, id);
        int rowsAffected;
        try {
            db.beginTransaction();
            try {
                rowsAffected = stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            pool.release(stmt);
        }
        if (rowsAffected == 0) {
            return;
        }
        notifyChanges(resolver);
    }

    public final void deleteByPackageName(String pkg, ContentResolver resolver) throws CloneNotSupportedException {
        Logger.trace("ScanRequestDao", "deleteByPackageName", pkg);
        ScanRequestDatabase_Impl db = this.database;
        db.assertNotMainThread();
        SharedSQLiteStatement pool = this.deleteByPackageStatement;
        SupportSQLiteStatement stmt = pool.acquire();
        // A null package is bound as SQL NULL instead of being passed to bindString.
        if (pkg == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, pkg);
        }
        int rowsAffected;
        try {
            db.beginTransaction();
            try {
                rowsAffected = stmt.executeUpdateDelete();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            pool.release(stmt);
        }
        if (rowsAffected == 0) {
            return;
        }
        notifyChanges(resolver);
    }

    public final ArrayList getAll() {
        // The query object comes from Room's shared pool. It is released in the finally block
        // along with closing the cursor, on success and on error.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM scan_request", 0);
        ScanRequestDatabase_Impl db = this.database;
        db.assertNotMainThread();
        Cursor cursor = db.query(query, null);
        try {
            // Column indexes are looked up by name once. A missing column throws
            // IllegalArgumentException before any row is read.
            int colPkg = CursorUtil.getColumnIndexOrThrow(cursor, "pkg_name");
            int colId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int colObj = CursorUtil.getColumnIndexOrThrow(cursor, "obj");
            ArrayList results = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                ScanRequestEntity entity = new ScanRequestEntity();
                if (cursor.isNull(colPkg)) {
                    entity.packageName = null;
                } else {
                    entity.packageName = cursor.getString(colPkg);
                }
                entity.requestId = cursor.getInt(colId);
                if (cursor.isNull(colObj)) {
                    entity.requestJson = null;
                } else {
                    entity.requestJson = cursor.getString(colObj);
                }
                results.add(entity);
            }
            return results;
        } finally {
            cursor.close();
            query.release();
        }
    }

    public final int count() {
        int result = 0;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM scan_request", 0);
        ScanRequestDatabase_Impl db = this.database;
        db.assertNotMainThread();
        Cursor cursor = db.query(query, null);
        try {
            // An empty cursor leaves the count at 0.
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            return result;
        } finally {
            cursor.close();
            query.release();
        }
    }

    public final void insert(ScanRequestEntity entity, Context ctx) throws CloneNotSupportedException {
        Logger.trace("ScanRequestDao", "insert", entity.toString());
        // The count is taken before, and outside, the insert transaction, so it records whether
        // the table was empty just before this call. For example, a count of 0 leads to the state
        // notice and broadcast; a count of 3 leads only to the list notice.
        boolean firstEntry = (count() == 0);
        ScanRequestDatabase_Impl db = this.database;
        db.assertNotMainThread();
        db.beginTransaction();
        try {
            RecordInsertAdapter adapter = this.insertStatement;
            SupportSQLiteStatement stmt = adapter.acquire();
            try {
                adapter.bind(stmt, entity);
                stmt.executeInsert();
            } finally {
                adapter.release(stmt);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        ContentResolver resolver = ctx.getContentResolver();
        // Unlike the deletes, insert notifies the list URI unconditionally.
        resolver.notifyChange(REQUEST_LIST_URI, null);
        // The first stored request switches delegation on.
        if (firstEntry) {
            ContentResolver stateResolver = ctx.getContentResolver();
            stateResolver.notifyChange(STATE_CHANGE_URI, null);
            Intent delegationIntent = new Intent("com.samsung.android.rendavo.ACTION_START_DELEGATION");
            // setPackage limits the broadcast to receivers in that single package.
            delegationIntent.setPackage("com.samsung.android.beaconmanager");
            ctx.sendBroadcast(delegationIntent);
        }
    }

    /**
     * Always notifies the list URI, and the state URI only when the table is now empty. For
     * example, deleting the last of 1 row sends both notices; deleting 1 of 3 rows sends only the
     * list notice. It runs count(), so it too must stay off the main thread.
     */
    public final void notifyChanges(ContentResolver resolver) {
        resolver.notifyChange(REQUEST_LIST_URI, null);
        if (count() == 0) {
            resolver.notifyChange(STATE_CHANGE_URI, null);
        }
    }
}
