package com.samsung.android.mcfcore.nearby.network.ble.db;

import androidx.room.RoomDatabase;

import app.store.LegacyBleManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stored copy of the trusted device table (mcf_simple_device_table). Reads and writes run on
 * one thread, so a delete submitted before an insert ends before it.
 */
public abstract class SimpleBaseDeviceDatabase extends RoomDatabase {
    public static volatile SimpleBaseDeviceDatabase instance;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public abstract LegacyBleManager simpleBaseDeviceDao();
}
