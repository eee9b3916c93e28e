/*
 * Manages one BluetoothDevice's GATT client connection. connect opens an LE link with a
 * GattEventHandler as the callback and stores the BluetoothGatt it returns. Every other operation
 * reads that shared gatt field, and logs and returns null or false when it is null. disconnect
 * leaves gatt in place, whereas clear closes it, sets it to null and empties both queues, so later
 * calls report "already disconnected" until connect runs again. Characteristic writes go through
 * queueWrite, which lets only the first pending request reach the stack directly.
 */
package gatt;

import app.ble.BleHelpers;

import app.bluetooth.subscriber.GattEventHandler;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import logging.Logger;

import ble.core.BleMessage;

import java.util.LinkedList;
import java.util.UUID;

public final class GattClient {
    public final String tag;
    public final Context context;
    public final BluetoothDevice device;

    public BleMessage callback;
    public BluetoothGatt gatt = null;

    public final LinkedList descriptorQueue = new LinkedList<>();
    /**
     * Holds pending write requests in arrival order; queueWrite writes at once only when this
     * holds a single entry.
     */
    public final LinkedList<WriteRequest> writeExecutionQueue = new LinkedList<>();

    /**
     * Passed to connectGatt as the callback for this client's connection events.
     */
    public final GattEventHandler handler = new GattEventHandler(2, this);

    public GattClient(Context context, BluetoothDevice device, String alias) {
        this.context = context;
        this.device = device;
        // Log tag built from alias and used by every Logger call in this class.
        this.tag = BleHelpers.concat3("GattClient(", alias, ")");
    }

    /**
     * Resolves the service and then the characteristic from the discovered services, so it returns
     * null until service discovery has filled gatt; each missing level logs its UUID.
     */
    public final BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        if (gatt == null) {
            return null;
        }

        BluetoothGattService gattService = gatt.getService(service);
        if (gattService == null) {
            Logger.warn(tag, "getCharacteristic", service + " is not enabled");
            return null;
        }

        BluetoothGattCharacteristic found = gattService.getCharacteristic(characteristic);
        if (found == null) {
            Logger.warn(tag, "getCharacteristic", characteristic + " is not found");
            return null;
        }

        return found;
    }

    public final void writeDescriptor(BluetoothGattDescriptor characteristic) {
        if (gatt == null) {
            return;
        }

        // Notifications must be enabled locally on the descriptor's characteristic before the
        // descriptor write; if that fails, nothing is written.
        if (!gatt.setCharacteristicNotification(characteristic.getCharacteristic(), true)) {
            Logger.warn(tag, "setCharacteristicNotification", "fail " + characteristic.getCharacteristic().getUuid());
            return;
        }

        // Stages ENABLE_NOTIFICATION_VALUE in the descriptor and then asks the stack to send it; a
        // false return is only logged, because the method has no result.
        characteristic.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (gatt == null || !gatt.writeDescriptor(characteristic)) {
            Logger.warn(tag, "setCharacteristicNotification", "fail to write of " + characteristic.getCharacteristic().getUuid());
            return;
        }
    }

    /** Connects over LE; returns whether the stack gave a BluetoothGatt. */
    public final boolean connect() {
        // autoConnect is false, so the stack makes one direct attempt, and 7 is passed as the phy
        // argument. A null result leaves gatt null, so every later call fails fast.
        gatt = device.connectGatt(context, false, handler, BluetoothDevice.TRANSPORT_LE, 7);
        if (gatt == null) {
            Logger.warn(tag, "connect", "connectGatt returned null");
            return false;
        }
        return true;
    }

    /**
     * Only asks the stack to drop the link; gatt stays set, so clear is still needed to close and
     * release it.
     */
    public final void disconnect() {
        if (gatt == null) {
            Logger.log(tag, "disconnect", "already disconnected");
            return;
        }
        gatt.disconnect();
    }

    /** Closes the connection and drops every queued request. */
    public final void clear() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        descriptorQueue.clear();
        writeExecutionQueue.clear();
    }

    public final boolean discoverServices() {
        if (gatt == null) {
            Logger.log(tag, "discoverServices", "already disconnected");
            return false;
        }
        return gatt.discoverServices();
    }

    public final boolean readRemoteRssi() {
        if (gatt == null) {
            Logger.log(tag, "readRemoteRssi", "already disconnected");
            return false;
        }
        return gatt.readRemoteRssi();
    }

    public final boolean requestConnectionPriority() {
        if (gatt == null) {
            Logger.log(tag, "requestConnectionPriority", "already disconnected");
            return false;
        }
        // Always requests CONNECTION_PRIORITY_LOW_POWER; the boolean only reports whether the
        // stack accepted the request.
        return gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
    }

    public final boolean queueWrite(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (gatt == null) {
            Logger.log(tag, "writeCharacteristic", "already disconnected");
            return false;
        }

        // Only the first queued request is written right away; later ones wait in the queue.
        WriteRequest req = new WriteRequest(writeType, value);
        // Trace: with an empty queue, the new request brings the size to 1 and is written at once;
        // a second call before anything leaves the queue brings the size to 2 and returns true
        // without writing.
        writeExecutionQueue.addLast(req);
        if (writeExecutionQueue.size() > 1) {
            return true;
        }
        else return writeCharacteristic(characteristic, req);
    }

    public final boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, WriteRequest request) {
        if (gatt == null) {
            Logger.log(tag, "writeCharacteristicReal", "already disconnected");
            return false;
        }

        // The characteristic object carries the payload, so its value and write type must be set
        // before writeCharacteristic reads them.
        characteristic.setValue(request.value);
        characteristic.setWriteType(request.writeType);
        return gatt.writeCharacteristic(characteristic);
    }
}
