/*
 * Receives GATT server events and routes client writes by characteristic UUID. READ_UUID writes
 * are acknowledged when needed, parsed by McfBleDataParser and dispatched on messageType: 0 goes
 * straight to handlePublicKey, while 1, 4 and 7 are collected as chunks in the device's
 * McfBleProfile and handed to BleServer when complete. WRITE_UUID writes carry handover requests.
 * Replies return through ResultConsumer, ResponseBuilder and CertificateResponder, all reaching
 * the shared LegacyBleManager, whose gattServer and subscriber fields are cast to
 * BluetoothGattServer and BleServer.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;

import app.ble.DebugMessageSupplier;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleDataParser;
import app.ble2.McfBleProfile;
import app.callback.CallbackTask;
import app.callback.LogMessageSupplier;
import app.store.LegacyBleManager;
import app.util.ExecutorUtil;
import contacts.TaskRunnable;
import logging.Logger;

import java.util.UUID;

public final class McfGattServerCallback extends BluetoothGattServerCallback {
    /**
     * Shared with every helper this class creates; a null gattServer turns each acknowledgement
     * into a logged failure.
     */
    public final LegacyBleManager server;

    public McfGattServerCallback(LegacyBleManager legacyBleManager) {
        this.server = legacyBleManager;
    }

    /**
     * Of the request arguments only the request id (i), responseNeeded (z2) and the value are
     * read; the prepared-write flag and offset go only to super.
     */
    public final void onCharacteristicWriteRequest(BluetoothDevice bluetoothDevice, int i, BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean z, boolean z2, int i2, byte[] bArr) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic2 = bluetoothGattCharacteristic;
        super.onCharacteristicWriteRequest(bluetoothDevice, i, bluetoothGattCharacteristic, z, z2, i2, bArr);
        UUID uuid = bluetoothGattCharacteristic.getUuid();
        byte[] bArr2 = bArr;
        // Built once and shared by every branch: accepting a Byte sends it as a status
        // notification to this device on the written characteristic.
        ResultConsumer resultConsumer = new ResultConsumer(this, bluetoothDevice, bluetoothGattCharacteristic, 0);
        UUID uuid2 = BlePacketBuilder.READ_UUID;
        if (uuid.equals(uuid2)) {
            // The write is acknowledged with status 0 and no value before the packet is parsed, so
            // the client gets its response even when the packet is then rejected.
            if (z2) {
                BluetoothGattServer bluetoothGattServer = (BluetoothGattServer) this.server.gattServer;
                // A null gattServer counts as a failed send, so both cases only log the warning.
                if (bluetoothGattServer != null ? !bluetoothGattServer.sendResponse(bluetoothDevice, i, 0, 0, (byte[]) null) : true) {
                    Logger.warn("McfGattServer", "onCharacteristicWriteRequest", "fail to send response");
                }
            }
            McfBleDataParser mcfBleDataParser = new McfBleDataParser(uuid2, bArr2);
            int i3 = mcfBleDataParser.messageType;
            // Types other than 0, 1, 4 and 7 are logged at debug level and dropped without a
            // status notification.
            if (i3 != 0) {
                if (i3 != 1) {
                    if (i3 != 4) {
                        if (i3 != 7) {
                            Logger.debug("McfGattServer", "onCharacteristicWriteRequest", new LogMessageSupplier(i3, 26));
                        } else {
                            LegacyBleManager legacyBleManager = this.server;
                            McfBleProfile profile = ((BleServer) legacyBleManager.subscriber).getProfile(bluetoothDevice);
                            // In each chunked type, a device with no profile gets status 2
                            // notified and the chunk is discarded.
                            if (profile == null) {
                                Logger.error("McfGattServer", "onReceivedDataExchangeTypeInfoPartial", "Failure! No matching gattProfile");
                                LegacyBleManager.sendStatusNotify(legacyBleManager, bluetoothDevice, bluetoothGattCharacteristic2, (byte) 2);
                            } else {
                                // Each chunk is stored in the profile; while flagBool is true
                                // nothing more happens. Example: writes flagged true, true, false
                                // store three chunks and call the handler once, on the third, with
                                // drainReceivedData's result.
                                profile.storeReceivedChunk(mcfBleDataParser.hBytes);
                                if (!mcfBleDataParser.flagBool) {
                                    ((BleServer) legacyBleManager.subscriber).handleDataExchangeTypeInfoPartial(mcfBleDataParser, bluetoothDevice, profile.drainReceivedData(), resultConsumer);
                                }
                            }
                        }
                    } else {
                        ResultConsumer resultConsumer2 = resultConsumer;
                        LegacyBleManager legacyBleManager2 = this.server;
                        // Variant 0 lets BleServer answer with the additional-info reply, sent as
                        // large data of type 4.
                        ResponseBuilder responseBuilder2 = new ResponseBuilder(this, bluetoothDevice, bluetoothGattCharacteristic2, 0);
                        McfBleProfile profile2 = ((BleServer) legacyBleManager2.subscriber).getProfile(bluetoothDevice);
                        if (profile2 == null) {
                            Logger.error("McfGattServer", "onReceivedDataExchangeTypeInfo", "Failure! No matching gattProfile");
                            LegacyBleManager.sendStatusNotify(legacyBleManager2, bluetoothDevice, bluetoothGattCharacteristic2, (byte) 2);
                            return;
                        }
                        // Type 4 buffers the parser's gBytes, type 7 its hBytes and type 1 its
                        // extraPayload.
                        profile2.storeReceivedChunk(mcfBleDataParser.gBytes);
                        if (!mcfBleDataParser.flagBool) {
                            ((BleServer) legacyBleManager2.subscriber).handleDataExchangeTypeInfo(mcfBleDataParser, bluetoothDevice, profile2.drainReceivedData(), resultConsumer2, responseBuilder2);
                            return;
                        }
                        return;
                    }
                } else {
                    LegacyBleManager legacyBleManager3 = this.server;
                    McfBleProfile profile3 = ((BleServer) legacyBleManager3.subscriber).getProfile(bluetoothDevice);
                    if (profile3 == null) {
                        Logger.error("McfGattServer", "onReceivedDataExchangeTypeCertificate", "Failure! No matching gattProfile");
                        LegacyBleManager.sendStatusNotify(legacyBleManager3, bluetoothDevice, bluetoothGattCharacteristic2, (byte) 2);
                        return;
                    }
                    profile3.storeReceivedChunk(mcfBleDataParser.extraPayload);
                    if (!mcfBleDataParser.flagBool) {
                        ((BleServer) legacyBleManager3.subscriber).handleCertificateReceived(mcfBleDataParser, bluetoothDevice, profile3.drainReceivedData(), resultConsumer);
                        return;
                    }
                    return;
                }
            } else {
                ResultConsumer resultConsumer3 = resultConsumer;
                // Type 0 is not buffered: this single packet goes to handlePublicKey with the
                // variant 1 builder, which notifies the encoded public key, and a
                // CertificateResponder.
                ResponseBuilder responseBuilder3 = new ResponseBuilder(this, bluetoothDevice, bluetoothGattCharacteristic2, 1);
                ((BleServer) this.server.subscriber).handlePublicKey(mcfBleDataParser, bluetoothDevice, resultConsumer3, responseBuilder3, new CertificateResponder(this, bluetoothDevice, bluetoothGattCharacteristic2));
                return;
            }
        } else {
            UUID uuid3 = BlePacketBuilder.WRITE_UUID;
            if (uuid.equals(uuid3)) {
                McfBleDataParser mcfBleDataParser2 = new McfBleDataParser(uuid3, bArr2);
                TaskRunnable taskRunnable = new TaskRunnable(this, bluetoothDevice, bluetoothGattCharacteristic2, 1);
                // Only handoverFlags 1 reaches handleHandoverRequest; any other value is logged
                // and dropped with no status notification.
                if (mcfBleDataParser2.handoverFlags != 1) {
                    Logger.warn("McfGattServer", "onReceivedHandoverRequest", "OpCode is not McfBleGattService.SERVICE_ACTIVATION");
                    return;
                } else {
                    ((BleServer) this.server.subscriber).handleHandoverRequest(mcfBleDataParser2, bluetoothDevice, resultConsumer, taskRunnable);
                    return;
                }
            } else {
                Logger.debug("McfGattServer", "onCharacteristicWriteRequest", new DebugMessageSupplier(6, uuid));
            }
        }
    }

    /**
     * Passes the device and newState (i2) to BleServer on the main thread; the status argument (i)
     * is not forwarded, and events with a null device are dropped.
     */
    public final void onConnectionStateChange(BluetoothDevice bluetoothDevice, int i, int i2) {
        super.onConnectionStateChange(bluetoothDevice, i, i2);
        BleServer bleServer = (BleServer) this.server.subscriber;
        bleServer.getClass();
        if (bluetoothDevice != null) {
            ExecutorUtil.runOnMainThread(new CallbackTask(bleServer, bluetoothDevice, i2, 5));
        }
    }

    /**
     * Every descriptor write is answered with status 0, echoing the offset and value, whether or
     * not the client asked for a response.
     */
    public final void onDescriptorWriteRequest(BluetoothDevice bluetoothDevice, int i, BluetoothGattDescriptor bluetoothGattDescriptor, boolean z, boolean z2, int i2, byte[] bArr) {
        super.onDescriptorWriteRequest(bluetoothDevice, i, bluetoothGattDescriptor, z, z2, i2, bArr);
        BluetoothGattServer bluetoothGattServer = (BluetoothGattServer) this.server.gattServer;
        if (bluetoothGattServer != null ? !bluetoothGattServer.sendResponse(bluetoothDevice, i, 0, i2, bArr) : true) {
            Logger.warn("McfGattServer", "onDescriptorWriteRequest", "fail to send response");
        }
    }

    public final void onNotificationSent(BluetoothDevice bluetoothDevice, int i) {
        super.onNotificationSent(bluetoothDevice, i);
        // Any status but success is only logged, and the notification is not retried.
        if (i != BluetoothGatt.GATT_SUCCESS) {
            Logger.warn("McfGattServer", "onNotificationSent", "Fail to notify. status = " + i);
        }
    }
}
