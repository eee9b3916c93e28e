package com.samsung.android.mcfcore.continuity.resourcesharing.db;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;

/**
 * The resource-sharing database (mcfds_resource_table) that DatabaseOpenCallback's default id
 * serves. This program builds no such database: only what the open callback reaches is here.
 */
public abstract class ResourceDatabase_Impl extends RoomDatabase {
    public volatile SupportSQLiteDatabase connection;
    public ArrayList callbacks;

    public final void initConnection(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }
}
