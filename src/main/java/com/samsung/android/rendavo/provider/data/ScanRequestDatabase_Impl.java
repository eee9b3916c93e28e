package com.samsung.android.rendavo.provider.data;

import ble.core.SqlDatabase;

import app.store.DatabaseOpenCallback;
import app.store.LegacyBleManager;

import android.content.Context;
import android.net.Uri;

import data.request.ScanRequestDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import database.ContactData;
import database.ClientConfig;
import database.Configuration;

import common.Preconditions;

public final class ScanRequestDatabase_Impl extends ScanRequestDatabase {
    public volatile ScanRequestDao _scanRequestDao;

    @Override
    public final ContactData createChangeTracker() {
        HashMap map = new HashMap(0);
        HashMap map2 = new HashMap(0);
        return new ContactData(this, map, map2, "scan_request");
    }

    @Override
    public final SqlDatabase createOpenHelper(Configuration configuration) {
        ClientConfig clientConfig = new ClientConfig(configuration, new DatabaseOpenCallback(this, 1), "b5c5b41f8a9bd9084d18275cc3a4211b", "a4cf90484da8aa03103372a2e02983a1");
        Context context = configuration.context;
        Preconditions.checkNotNull(context, "context");
        LegacyBleManager sQLiteOpenHelperConfiguration = new LegacyBleManager(context, configuration.name, clientConfig);
        return configuration.callback.create(sQLiteOpenHelperConfiguration);
    }

    @Override
    public final List getMigrations(LinkedHashMap map) {
        return new ArrayList();
    }

    @Override
    public final Set getMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public final Map getTypeConverters() {
        HashMap hashMap = new HashMap();
        // Reading the field loads the DAO class.
        Uri contentUri = ScanRequestDao.CONTENT_URI;
        hashMap.put(ScanRequestDao.class, Collections.emptyList());
        return hashMap;
    }

    @Override
    public final ScanRequestDao getScanRequestDao() {
        ScanRequestDao scanRequestDao;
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
