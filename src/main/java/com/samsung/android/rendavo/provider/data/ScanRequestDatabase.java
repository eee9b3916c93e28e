package com.samsung.android.rendavo.provider.data;

import android.content.Context;

import data.request.ScanRequestDao;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Class to make/get database instance.
 */
public abstract class ScanRequestDatabase extends RoomDatabase {
    public static volatile ScanRequestDatabase instance;
    public static final Object lock = new Object();

    /**
     * The Data Access Object for the ScanRequestDatabase class.
     */
    public abstract ScanRequestDao getScanRequestDao();

    /**
     * Gets the instance of ScanRequest database. If there's no instance, it'll create one.
     */
    public static ScanRequestDatabase getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                Context appContext = context.getApplicationContext();
                instance = Room.databaseBuilder(appContext,
                        ScanRequestDatabase.class, "mcf_scan_request_db").build();
            }
        }
        return instance;
    }
}
