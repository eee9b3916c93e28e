/*
 * Exposes a registry of BLE scan requests to other apps through ContentProvider.call, dispatching
 * on the method name. Each call first passes a feature gate, a calling-package check and two
 * permission checks, and is denied at the first failure. It then reads or changes the scan_request
 * table through the Room DAO from ScanRequestDatabase. Read methods return a fresh bundle with the
 * "return" flag plus a count or a list of request JSON strings. Write methods return one of two
 * shared bundles. The URI-based query, insert, update, delete and getType entry points do nothing
 * except log.
 */
package com.samsung.android.rendavo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.rendavo.provider.data.ScanRequestDatabase;

import data.request.ScanRequestDao;
import data.request.ScanRequestEntity;

import java.util.ArrayList;

import blescan.BleScanRequest;

import app.util.FeatureUtil;

import logging.Logger;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

public class McfProvider extends ContentProvider {

    private static final String TAG = "McfProvider";

    /**
     * Method names a caller passes as the method argument of call; any other name is denied.
     */
    private static final String API_REGISTER_SCAN_REQUEST = "registerScanRequest";
    private static final String API_UNREGISTER_SCAN_REQUEST = "unregisterScanRequest";
    private static final String API_UNREGISTER_ALL = "unregisterAll";
    private static final String API_UNREGISTER_ALL_BY_PKG = "unregisterAllByPkg";
    private static final String API_GET_ALL = "getAll";
    private static final String API_GET_ALL_BY_PKG = "getAllByPkg";
    private static final String API_GET_SCAN_REQUEST_COUNT = "getScanRequestCount";

    /**
     * Keys read from the extras bundle supplied by the caller.
     */
    private static final String KEY_PKG_NAME = "packageName";
    private static final String KEY_ID  = "requestId";
    private static final String KEY_OBJ  = "objString";
    /**
     * Result key holding the row count returned by getScanRequestCount.
     */
    private static final String KEY_COUNT     = "count";

    /**
     * Key of the scan request string list in the result bundle.
     */
    private static final String KEY_REQ_LIST  = "reqList";

    /**
     * Every result bundle carries this boolean: true on success and false on denial.
     */
    private static final String KEY_RETURN  = "return";

    /**
     * One instance of each is created for the class and handed back to every caller, so each
     * denial or bare success returns the same object carrying only the return flag.
     */
    public static final Bundle deniedResult;
    public static final Bundle allowedResult;

    static {
        deniedResult = new Bundle();
        deniedResult.putBoolean(KEY_RETURN, false);

        allowedResult = new Bundle();
        allowedResult.putBoolean(KEY_RETURN, true);
    }

    @Nullable
    @Override
    public final Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // The feature gate comes before caller identity and permission checks, so when the feature
        // is off every method is denied without further work.
        if (!FeatureUtil.isFeatureSupported(5)) {
            Logger.e(TAG, "call", "THIS IS NOT ALLOWED!");
            return deniedResult;
        }

        // A caller whose package cannot be identified is denied.
        String callingPackage = getCallingPackage();
        if (callingPackage == null) {
            Logger.e(TAG, "call", "Failed to obtain the calling package name.");
            return deniedResult;
        }

        // Both permissions are required; a caller lacking either one is denied.
        if (getContext().checkCallingPermission("com.samsung.android.rendavo.permission.USE_PROVIDER_API") != PackageManager.PERMISSION_GRANTED
                || getContext().checkCallingPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            Logger.e(TAG, "call", "You must have permissions - ACCESS_FINE_LOCATION, USE_PROVIDER_API");
            return deniedResult;
        }

        // The lambda defers building the message string until debug logging actually needs it.
        Logger.debug(TAG, "call", () -> method + '|' + callingPackage);

        // getScanRequestCount, getAll and unregisterAll need no extras, so they are handled before
        // the null-extras check that guards every later branch.
        if (API_GET_SCAN_REQUEST_COUNT.equals(method)) {
            ScanRequestDao scanRequestDao = ScanRequestDatabase.getInstance(getContext()).getScanRequestDao();
            int count = scanRequestDao.count();
            Bundle result = new Bundle();
            result.putBoolean(KEY_RETURN, true);
            result.putInt(KEY_COUNT, count);
            return result;

        } else if (API_GET_ALL.equals(method)) {
            ScanRequestDao scanRequestDao = ScanRequestDatabase.getInstance(getContext()).getScanRequestDao();
            ArrayList<ScanRequestEntity> scanRequestList = scanRequestDao.getAll();
            // Only the stored JSON of each row is returned, and the package name and id are
            // dropped. The list is presized to the row count.
            ArrayList<String> requestList = new ArrayList<>(scanRequestList.size());
            for (ScanRequestEntity info : scanRequestList) {
                requestList.add(info.requestJson);
            }
            Bundle result = new Bundle();
            result.putBoolean(KEY_RETURN, true);
            result.putStringArrayList(KEY_REQ_LIST, requestList);
            return result;

        } else if (API_UNREGISTER_ALL.equals(method)) {
            Context context = getContext();
            try {
                ScanRequestDao scanRequestDao = ScanRequestDatabase.getInstance(context).getScanRequestDao();
                // Any exception from the DAO is logged and turned into a denial rather than passed
                // back to the caller.
                scanRequestDao.deleteAll(context.getContentResolver());
            } catch (Exception e) {
                Logger.warn(TAG, "unregisterAll", e.toString());
                return deniedResult;
            }
            return allowedResult;

        } else if (extras == null) {
            Logger.e(TAG, "callApi", "invalid params - " + method);
            return deniedResult;

        // INSERT
        } else if (API_REGISTER_SCAN_REQUEST.equals(method)) {
            Context context = getContext();

            ScanRequestEntity entity = new ScanRequestEntity();
            String pkg = extras.getString(KEY_PKG_NAME);
            // -1 marks a missing id, so a caller that really sends id -1 is rejected like one that
            // sends none.
            int id = extras.getInt(KEY_ID, -1);
            // Any missing or empty field nulls the entity, so a single check below rejects all of
            // these cases.
            if (pkg == null || pkg.isEmpty() || id == -1) {
                entity = null;
            } else {
                String obj = extras.getString(KEY_OBJ, null);
                if (obj == null || obj.isEmpty()) {
                    entity = null;
                } else {
                    entity.packageName = pkg;
                    entity.requestId = id;
                    entity.requestJson = obj;
                }
            }
            if (entity == null) {
                Logger.warn(TAG, "registerScanRequest", "invalid params");
                return deniedResult;
            }
            // The stored JSON is parsed back into a request object. A null result means it could
            // not be restored, and the request is denied before validation.
            BleScanRequest scanInfo = entity.parseRequest();
            if (scanInfo == null) {
                Logger.warn(TAG, "registerScanRequest", "failed to restore");
                return deniedResult;
            }
            // Every check is run so that each missing part gets logged.
            boolean valid = true;
            if (scanInfo.name.isEmpty()) {
                Logger.log("BleScanRequest", "isValidRegisterScanInfo ", "PackageName is empty");
                valid = false;
            }
            if (scanInfo.screenOnFilters.isEmpty() && scanInfo.screenOffFilters.isEmpty()) {
                Logger.log("BleScanRequest", "isValidRegisterScanInfo ", " BleScanFilter is empty");
                valid = false;
            }
            if (scanInfo.settings == null) {
                Logger.log("BleScanRequest", "isValidRegisterScanInfo ", " BleScanSettings is empty");
                valid = false;
            }
            if (scanInfo.callbackInfo == null) {
                Logger.log("BleScanRequest", "isValidRegisterScanInfo ", " Scan action is empty");
                valid = false;
            }
            // For example, a request with an empty name and a null callbackInfo logs two lines,
            // then this single warning, and is denied.
            if (!valid) {
                Logger.warn(TAG, "registerScanRequest", "invalid params");
                return deniedResult;
            }

            ScanRequestDao scanRequestDao = ScanRequestDatabase.getInstance(context).getScanRequestDao();
            try {
                // The DAO insert receives the context as well as the entity. Any failure is logged
                // and returned as a denial.
                scanRequestDao.insert(entity, context);
            } catch (Exception e) {
                Logger.warn(TAG, "registerScanRequest", e.toString());
                return deniedResult;
            }
            return allowedResult;

        // DELETE
        } else if (API_UNREGISTER_SCAN_REQUEST.equals(method)) {
            String packageName = extras.getString(McfProvider.KEY_PKG_NAME, null);
            int id = extras.getInt(McfProvider.KEY_ID, -1);
            // The same rules as registration apply: a null or empty package or an id of -1 is
            // denied before the database is touched.
            if (packageName == null || packageName.isEmpty() || id == -1) {
                return deniedResult;
            }
            Context context = getContext();
            ScanRequestDao scanRequestDao = ScanRequestDatabase.getInstance(context).getScanRequestDao();
            try {
                scanRequestDao.deleteById(packageName, id, context.getContentResolver());
            } catch (Exception e) {
                Logger.warn(TAG, "unregisterScanRequest", e.toString());
                return deniedResult;
            }
            return allowedResult;

        } else if (API_GET_ALL_BY_PKG.equals(method)) {
            String packageName = extras.getString(McfProvider.KEY_PKG_NAME, null);
            ScanRequestDao scanRequestDao = ScanRequestDatabase.getInstance(getContext()).getScanRequestDao();
            // A hand-built Room query with one argument slot, which is bound at index 1 below.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM scan_request WHERE pkg_name=?", 1);
            // A null package is bound as SQL NULL. Because pkg_name=NULL is never true in SQLite,
            // the caller then receives an empty list with return set to true.
            if (packageName == null) {
                query.bindNull(1);
            } else {
                query.bindString(1, packageName);
            }
            RoomDatabase database = scanRequestDao.database;
            // Room rejects a blocking query made while a coroutine-based transaction is active on
            // this thread.
            database.assertNotSuspendingTransaction();
            Cursor cursor = database.query(query, null);
            ArrayList<ScanRequestEntity> scanRequestList;
            try {
                // Column indices are resolved by name, and a missing column throws before any row
                // is read.
                int pkgNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "pkg_name");
                int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int objIndex = CursorUtil.getColumnIndexOrThrow(cursor, "obj");
                scanRequestList = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    ScanRequestEntity entity = new ScanRequestEntity();
                    // Null column values are copied as null and are not replaced with defaults.
                    if (cursor.isNull(pkgNameIndex)) {
                        entity.packageName = null;
                    } else {
                        entity.packageName = cursor.getString(pkgNameIndex);
                    }
                    entity.requestId = cursor.getInt(idIndex);
                    if (cursor.isNull(objIndex)) {
                        entity.requestJson = null;
                    } else {
                        entity.requestJson = cursor.getString(objIndex);
                    }
                    scanRequestList.add(entity);
                }
            } finally {
                // The finally block closes the cursor and returns the query to Room's pool even
                // when reading a row throws.
                cursor.close();
                query.release();
            }

            // The result has the same shape as getAll, restricted to one package.
            ArrayList<String> requestList = new ArrayList<>(scanRequestList.size());
            for (ScanRequestEntity info : scanRequestList) {
                requestList.add(info.requestJson);
            }
            Bundle result = new Bundle();
            result.putBoolean(KEY_RETURN, true);
            result.putStringArrayList(KEY_REQ_LIST, requestList);
            return result;

        } else if (API_UNREGISTER_ALL_BY_PKG.equals(method)) {
            String packageName = extras.getString(McfProvider.KEY_PKG_NAME, null);
            Context context = getContext();
            try {
                ScanRequestDao scanRequestDao = ScanRequestDatabase.getInstance(context).getScanRequestDao();
                // Unlike unregisterScanRequest, the package name is passed on without a null or
                // empty check.
                scanRequestDao.deleteByPackageName(packageName, context.getContentResolver());
            } catch (Exception e) {
                Logger.warn(TAG, "unregisterAllByPackage", e.toString());
                return deniedResult;
            }
            return allowedResult;
        } else {
            // Unknown method names are logged and denied.
            Logger.e(TAG, "callApi", "invalid " + method);
            return deniedResult;
        }
    }

    @Override
    public final boolean onCreate() {
        // Nothing is set up here. The database is opened on first use through
        // ScanRequestDatabase.getInstance inside call.
        return true;
    }

    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // All data access goes through call. This URI-based entry point, like the four that
        // follow, only logs and returns null or 0.
        Logger.warn(TAG, "query", "not supported");
        return null;
    }

    @Nullable
    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        Logger.warn(TAG, "insert", "not supported");
        return null;
    }

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        Logger.warn(TAG, "delete", "not supported");
        return 0;
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        Logger.warn(TAG, "update", "not supported");
        return 0;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        Logger.warn(TAG, "getType", "not supported");
        return null;
    }
}
