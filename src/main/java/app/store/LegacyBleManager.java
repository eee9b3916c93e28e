/*
 * Holds three untyped fields whose meaning depends on the caller. The GATT methods read gattServer
 * as a BluetoothGattServer and subscriber as a BleServer, the close methods read caster and
 * subscriber as IBinder callbacks and gattServer as a ScanResultHandler, and getDevices and
 * saveDevices read gattServer as SimpleBaseDeviceDatabase_Impl and subscriber as a
 * RecordInsertAdapter. Each method casts on use, so a field holding another type throws
 * ClassCastException.
 */
package app.store;

import app.ble.ScanResultHandler;

import app.ble.handshake.BleServer;

import app.ble2.BlePacketBuilder;

import androidx.room.RoomOpenHelper;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDeviceDatabase_Impl;

import mcf.McfMessageHandler;

import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class LegacyBleManager {
    public Object caster;
    public Object gattServer;
    public Object subscriber;

    public LegacyBleManager() {
    }

    public LegacyBleManager(Context context, String str, RoomOpenHelper clientConfig) {
        Intrinsics.checkNotNull(context, "context");
        Intrinsics.checkNotNull(clientConfig, "callback");
        this.gattServer = context;
        this.subscriber = str;
        this.caster = clientConfig;
    }

    /**
     * Returns quietly when there is no GATT server or no characteristic; otherwise wraps the bytes
     * 4 and b into a data-exchange packet with the BleServer's allowed transfer sid and default
     * public key, and logs a warning if sending fails.
     */
    public static void sendStatusNotify(LegacyBleManager legacyBleManager, BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte b) {
        if (((BluetoothGattServer) legacyBleManager.gattServer) == null || bluetoothGattCharacteristic == null) {
            return;
        }
        BleServer bleServer = (BleServer) legacyBleManager.subscriber;
        // Throws NullPointerException here if subscriber is null, before any packet is built.
        bleServer.getClass();
        if (legacyBleManager.sendNotify(bluetoothDevice, bluetoothGattCharacteristic, BlePacketBuilder.buildDataExchangeUuidPacket(new byte[]{4, b}, 5, bleServer.getAllowedTransferSid(), bleServer.defaultPublicKey), 1)) {
            return;
        }
        Logger.warn("McfGattServer", "sendFailure", "fail to send notify");
    }

    /**
     * Dispatches a close for the caster binder by borrowing the caller's Message, whose obj must
     * be a Bundle: what is set to 2 for the call and restored afterwards, but the binder stays in
     * the Bundle. caster is cleared first, so a second call only logs Not registered.
     */
    public void closeCaster(Message message) {
        IBinder iBinder = (IBinder) this.caster;
        if (iBinder == null) {
            Logger.info("McfLegacyManager", "closeCaster", "Not registered");
            return;
        }
        int i = message.what;
        message.what = 2;
        ((Bundle) message.obj).putBinder("callback", iBinder);
        this.caster = null;
        ((McfMessageHandler) ((ScanResultHandler) this.gattServer).behavior).runCommand(message);
        message.what = i;
    }

    /**
     * Same sequence as closeCaster with what set to 4 and the subscriber binder; if runCommand
     * throws, what is not restored.
     */
    public void closeSubscriber(Message message) {
        IBinder iBinder = (IBinder) this.subscriber;
        if (iBinder == null) {
            Logger.info("McfLegacyManager", "closeSubscriber", "Not registered");
            return;
        }
        int i = message.what;
        message.what = 4;
        ((Bundle) message.obj).putBinder("callback", iBinder);
        this.subscriber = null;
        ((McfMessageHandler) ((ScanResultHandler) this.gattServer).behavior).runCommand(message);
        message.what = i;
    }

    /**
     * Loads every row of mcf_simple_device_table into DeviceEntry objects, so an empty table
     * yields an empty list. Column indices are resolved by name once before the loop, and NULL
     * text or blob values become null fields.
     */
    public ArrayList getDevices() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM mcf_simple_device_table", 0);
        SimpleBaseDeviceDatabase_Impl simpleBaseDeviceDatabase_Impl = (SimpleBaseDeviceDatabase_Impl) this.gattServer;
        simpleBaseDeviceDatabase_Impl.assertNotSuspendingTransaction();
        Cursor cursor = simpleBaseDeviceDatabase_Impl.query(query, null);
        try {
            int deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "device_id");
            int serviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "service_id");
            int localNonceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "local_nonce");
            int remoteNonceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "remote_nonce");
            int savedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "saved_time");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // The DeviceEntry constructor takes the service id first, then the device id and
                // the two nonces, unlike the column order; saved_time is set separately.
                DeviceEntry deviceEntry = new DeviceEntry(cursor.getInt(serviceIdIndex), cursor.isNull(deviceIdIndex) ? null : cursor.getString(deviceIdIndex), cursor.isNull(localNonceIndex) ? null : cursor.getBlob(localNonceIndex), cursor.isNull(remoteNonceIndex) ? null : cursor.getBlob(remoteNonceIndex));
                deviceEntry.savedTime = cursor.getLong(savedTimeIndex);
                arrayList.add(deviceEntry);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Inserts every element in one transaction, reusing a single statement from the adapter for
     * all rows. If any bind or execute throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back every row.
     */
    public void saveDevices(ArrayList arrayList) throws CloneNotSupportedException {
        SimpleBaseDeviceDatabase_Impl simpleBaseDeviceDatabase_Impl = (SimpleBaseDeviceDatabase_Impl) this.gattServer;
        simpleBaseDeviceDatabase_Impl.assertNotSuspendingTransaction();
        simpleBaseDeviceDatabase_Impl.beginTransaction();
        try {
            RecordInsertAdapter recordInsertAdapter = (RecordInsertAdapter) this.subscriber;
            recordInsertAdapter.getClass();
            SupportSQLiteStatement statement = recordInsertAdapter.acquire();
            try {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    recordInsertAdapter.bind(statement, it.next());
                    statement.execute();
                }
            } finally {
                recordInsertAdapter.release(statement);
            }
            simpleBaseDeviceDatabase_Impl.setTransactionSuccessful();
        } finally {
            simpleBaseDeviceDatabase_Impl.endTransaction();
        }
    }

    /**
     * Writes the payload and write type into the characteristic, which must be non-null, then
     * sends it with confirm false, asking for a notification rather than an indication. Returns
     * false when there is no server, when the stack refuses, or on IllegalArgumentException.
     */
    public boolean sendNotify(BluetoothDevice bluetoothDevice, BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] bArr, int i) {
        if (((BluetoothGattServer) this.gattServer) == null) {
            Logger.error("McfGattServer", "sendNotify", "mBluetoothGattServer == null");
            return false;
        }
        bluetoothGattCharacteristic.setValue(bArr);
        bluetoothGattCharacteristic.setWriteType(i);
        try {
            if (!((BluetoothGattServer) this.gattServer).notifyCharacteristicChanged(bluetoothDevice, bluetoothGattCharacteristic, false)) {
                Logger.error("McfGattServer", "sendNotify", "Fail to notify characteristic changed. len = " + bArr.length);
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            Logger.error("McfGattServer", "sendNotify", "IllegalArgument : " + e.toString());
            return false;
        }
    }
}
