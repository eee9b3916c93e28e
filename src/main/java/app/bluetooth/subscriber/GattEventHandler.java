/*
 * Routes BluetoothGattCallback events to the owner selected by kind. Kind 0 handles handover
 * connection state for a CasterBleBehavior, kind 1 drives a CocClient connection, and other values
 * treat target as a GattClient whose callback delegate is a BleGattClient. On that GattClient path
 * the callbacks form a chain: a connect starts service discovery, discovery checks both
 * characteristics and requests an MTU of 512, and the MTU or discovery result enables
 * notifications. Completed descriptor writes then send the public key, and characteristic changes
 * carry the rest of the exchange. Only kind 2 does anything beyond the superclass outside
 * onConnectionStateChange.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;

import app.ble.BleHelpers;
import app.ble.callbacks.ScanLogMessage;
import app.ble.gatt.BleGattClient;
import app.ble.handshake.ReceivedMessageLog;
import app.ble.handshake.SendFunction;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleDataParser;
import app.ble2.McfBleProfile;
import app.bluetooth.CocClient;
import app.bluetooth.ConnectionTask;
import logging.Logger;
import app.util.ExecutorUtil;
import alarm.AlarmListener;
import ble.core.BleMessage;
import gatt.GattClient;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Future;

/** GATT callback shared by several owners; kind selects which owner handles the event. */
public final class GattEventHandler extends BluetoothGattCallback {
    /**
     * Chooses the branch in every callback; target must have the type that branch casts to.
     */
    public final int kind;
    public final Object target;

    public GattEventHandler(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        switch (this.kind) {
            case 2: {
                super.onCharacteristicChanged(gatt, characteristic);
                BleMessage callback = ((GattClient) this.target).callback;
                if (callback != null) {
                    UUID charUuid = characteristic.getUuid();
                    UUID readUuid = BlePacketBuilder.READ_UUID;
                    // Only READ_UUID notifications carry typed messages. WRITE_UUID carries
                    // handover responses, and any other UUID is logged and dropped.
                    boolean isData = charUuid.equals(readUuid);
                    BleGattClient bleClient = (BleGattClient) callback.delegate;
                    if (isData) {
                        // messageType picks the step of the exchange, and each payload-carrying
                        // type reads a different parser field: extraPayload, gBytes or hBytes.
                        McfBleDataParser parser = new McfBleDataParser(readUuid, characteristic.getValue());
                        int messageType = parser.messageType;
                        switch (messageType) {
                            case 0:
                                // The peer's public key is answered through a SendFunction bound
                                // to this characteristic, and then the timeout is re-armed with
                                // 5000 for the next step.
                                bleClient.handlePublicKey(parser, new SendFunction(callback, characteristic, 2));
                                bleClient.scheduleTimeout(5000L);
                                break;
                            case 1:
                                // The certificate arrives in chunks. Each chunk is stored, and
                                // only when flagBool is false is the stored data drained and
                                // handled. Chunks flagged true, true, false therefore give a
                                // single handleCertificate call, after the third chunk.
                                bleClient.state.storeReceivedChunk(parser.extraPayload);
                                if (!parser.flagBool) {
                                    byte[] assembled = bleClient.state.drainReceivedData();
                                    Logger.logLazy(bleClient.tag, "onReceivedDataExchangeTypeCertificate",
                                            new ReceivedMessageLog(parser, assembled, 3));
                                    bleClient.handleCertificate(parser, assembled, new LazyLogMessage(callback, characteristic, 9));
                                    bleClient.scheduleTimeout(5000L);
                                }
                                break;
                            case 4:
                                // Same store-then-drain rule as the certificate, using gBytes.
                                bleClient.state.storeReceivedChunk(parser.gBytes);
                                if (!parser.flagBool) {
                                    bleClient.handleDataExchangeTypeInfo(parser, bleClient.state.drainReceivedData());
                                }
                                break;
                            case 5: {
                                // The peer reported a failure; its stateByte is passed on as the
                                // reason, with code -2.
                                byte reason = parser.stateByte;
                                Logger.logWarn(bleClient.tag, "handleDataExchangeTypeFailure", "reason = " + reason);
                                bleClient.onError(-2, reason);
                                break;
                            }
                            case 6: {
                                byte result = parser.statusCode;
                                byte reason = parser.stateByte;
                                Logger.logDebug(bleClient.tag, "onReceivedDataExchangeTypeExtra",
                                        "result = " + result + ", reason = " + reason);
                                // Only the exact pair result 5 and reason 11 fails the client with
                                // -6; any other pair is only logged.
                                if (result == 5 && reason == 11) {
                                    Logger.logWarn(bleClient.tag, "onReceivedDataExchangeTypeExtra", "No resource from server");
                                    bleClient.onFailure(bleClient.state, -6, 11);
                                }
                                break;
                            }
                            case 7:
                                // Same store-then-drain rule, using hBytes, with the drained data
                                // going to the partial-info handler.
                                bleClient.state.storeReceivedChunk(parser.hBytes);
                                if (!parser.flagBool) {
                                    bleClient.handleDataExchangeTypeInfoPartial(parser, bleClient.state.drainReceivedData());
                                }
                                break;
                            default:
                                // Unknown message types are logged and otherwise ignored.
                                Logger.logLazy(bleClient.tag, "onCharacteristicChanged", new ScanLogMessage(messageType, 4));
                                break;
                        }
                    } else if (charUuid.equals(BlePacketBuilder.WRITE_UUID)) {
                        // Handover responses pass on as the raw characteristic value, without
                        // parsing.
                        bleClient.handleHandoverResponse(characteristic.getValue());
                    } else {
                        Logger.logWarn(bleClient.tag, "onCharacteristicChanged", "unknown UUID = " + charUuid);
                    }
                }
                return;
            }
            default:
                super.onCharacteristicChanged(gatt, characteristic);
                return;
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (this.kind) {
            case 2: {
                super.onCharacteristicRead(gatt, characteristic, status);
                GattClient gattClient = (GattClient) this.target;
                // A failed read is only logged; no retry or state change follows.
                if (status != 0) {
                    Logger.logWarn(gattClient.tag, "onCharacteristicRead", "fail! status = " + status);
                }
                return;
            }
            default:
                super.onCharacteristicRead(gatt, characteristic, status);
                return;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (this.kind) {
            case 2: {
                super.onCharacteristicWrite(gatt, characteristic, status);
                GattClient gattClient = (GattClient) this.target;
                // The failure is only logged, and the queue still advances below.
                if (status != 0) {
                    Logger.logWarn(gattClient.tag, "onCharacteristicWrite", "fail! status = " + status);
                }
                // Writes go out one at a time. The head of writeExecutionQueue is the write that
                // just finished, so it is removed even on failure. The next queued value, if there
                // is one, is written to the same characteristic.
                gattClient.writeExecutionQueue.removeFirst();
                if (!gattClient.writeExecutionQueue.isEmpty()) {
                    gattClient.writeCharacteristic(characteristic, gattClient.writeExecutionQueue.getFirst());
                }
                return;
            }
            default:
                super.onCharacteristicWrite(gatt, characteristic, status);
                return;
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (this.kind) {
            case 0: {
                super.onConnectionStateChange(gatt, status, newState);
                CasterBleBehavior caster = (CasterBleBehavior) this.target;
                // For the handover link a connect is only logged.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Logger.logDebug(caster.tag, "onConnectionStateChange",
                            "(Gatt Handover) " + Logger.maskAddress(gatt.getDevice().getAddress()) + ", CONNECTED");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Logger.logDebug(caster.tag, "onConnectionStateChange",
                            "(Gatt Handover) " + Logger.maskAddress(gatt.getDevice().getAddress()) + ", DISCONNECTED");
                    // The handover timeout is cancelled and handoverGatt cleared only when the
                    // disconnect comes from the same device address. A disconnect from another
                    // device leaves the pending handover in place.
                    if (caster.handoverGatt != null) {
                        String disconnectedAddr = gatt.getDevice().getAddress();
                        String currentAddr = caster.handoverGatt.getDevice().getAddress();
                        if (disconnectedAddr.equals(currentAddr)) {
                            AlarmListener timeoutTask = caster.handoverTimeoutTask;
                            if (timeoutTask != null) caster.alarmManager.cancel(timeoutTask);
                            caster.handoverGatt = null;
                        }
                    }
                    // Runs on every disconnect, matched or not, and releases this client's GATT
                    // resources.
                    gatt.close();
                }
                return;
            }
            case 1: {
                CocClient centralClient = (CocClient) this.target;
                // 2 and 0 are BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED.
                if (newState == 2) {
                    final String addr = gatt.getDevice().getAddress();
                    Logger.logDebug(centralClient.tag, "connectGatt", "CONNECTED " + Logger.maskAddress(addr));
                    centralClient.setConnectState(2);
                    // Keeps at most one pending task. Any earlier one is cancelled with
                    // interruption before a new ConnectionTask of kind 1 is scheduled with delay
                    // 8000.
                    Future existing = centralClient.pendingTask;
                    if (existing != null) {
                        existing.cancel(true);
                        centralClient.pendingTask = null;
                    }
                    centralClient.pendingTask = ExecutorUtil.schedule(new ConnectionTask(centralClient, 1), 8000);
                    McfBleProfile profile = centralClient.state;
                    // generateKeyPair2 runs before encodedPublicKey is read, so the first packet
                    // is built after key generation.
                    profile.generateKeyPair2();
                    ExecutorUtil.executeOnIO(new ConnectionTask(centralClient, 0));
                    byte[] pubKey = profile.encodedPublicKey();
                    byte[] packet = BlePacketBuilder.buildDataExchangeUuidPacket(pubKey, 0, profile.transferSid, profile.idBytes);
                    centralClient.sendBytes(packet);
                } else if (newState == 0) {
                    final String addr2 = gatt.getDevice().getAddress();
                    // A disconnect is only logged here; the client's connect state is not changed.
                    Logger.logDebug(centralClient.tag, "connectGatt", "DISCONNECTED " + Logger.maskAddress(addr2));
                }
                return;
            }
            default: {
                super.onConnectionStateChange(gatt, status, newState);
                BleMessage callback = ((GattClient) this.target).callback;
                if (callback != null) {
                    BleGattClient bleClient = (BleGattClient) callback.delegate;
                    if (newState == 2) {
                        GattClient connection = bleClient.gattConnection;
                        String maskedAddr = Logger.maskAddress(connection.device.getAddress());
                        Logger.logDebug(bleClient.tag, "onConnectionStateChange", "STATE_CONNECTED, " + maskedAddr);
                        // Discovery starts only when the recorded state differs, so a repeated
                        // CONNECTED report does not restart it. The state message and the 3000
                        // timeout still go out on every report.
                        if (bleClient.connectState != newState) {
                            BluetoothGatt clientGatt = connection.gatt;
                            // A null gatt means the connection was already torn down, so discovery
                            // is skipped.
                            if (clientGatt == null) {
                                Logger.logError(connection.tag, "discoverServices", "already disconnected");
                            } else {
                                clientGatt.discoverServices();
                            }
                        }
                        bleClient.sendStateMessage(newState);
                        bleClient.scheduleTimeout(3000L);
                    } else if (newState == 0 && bleClient.connectState != newState) {
                        String maskedAddr2 = Logger.maskAddress(bleClient.gattConnection.device.getAddress());
                        Logger.logDebug(bleClient.tag, "onConnectionStateChange", "STATE_DISCONNECTED, " + maskedAddr2);
                        bleClient.sendStateMessage(newState);
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (this.kind) {
            case 2: {
                super.onDescriptorWrite(gatt, descriptor, status);
                GattClient gattClient = (GattClient) this.target;
                if (status != 0) {
                    Logger.logWarn(gattClient.tag, "onDescriptorWrite", "fail! status = " + status);
                }
                // descriptorQueue holds descriptors still waiting for their write; completing one
                // starts the next, so requests go out one at a time. A failed status is logged but
                // still advances the queue.
                boolean removed = gattClient.descriptorQueue.remove(descriptor);
                LinkedList pending = gattClient.descriptorQueue;
                if (!pending.isEmpty()) {
                    gattClient.writeDescriptor((BluetoothGattDescriptor) pending.getFirst());
                }
                // Notification setup continues only for descriptors this client had actually
                // queued.
                if (removed) {
                    BleMessage callback = gattClient.callback;
                    if (callback != null) {
                        // Each characteristic records itself when its descriptor write completes.
                        // WRITE_UUID sets notificationsEnabled, while READ_UUID sets
                        // servicesDiscovered and the data-exchange characteristic.
                        boolean isHandover = descriptor.getCharacteristic().getUuid().equals(BlePacketBuilder.WRITE_UUID);
                        BleGattClient bleClient = (BleGattClient) callback.delegate;
                        if (isHandover) {
                            Logger.logDebug(bleClient.tag, "onNotificationEnabled", "(HANDOVER_UUID)");
                            bleClient.handoverCharacteristic = descriptor.getCharacteristic();
                            bleClient.notificationsEnabled = true;
                        } else if (descriptor.getCharacteristic().getUuid().equals(BlePacketBuilder.READ_UUID)) {
                            Logger.logDebug(bleClient.tag, "onNotificationEnabled", "(DATA_EXCHANGE_UUID)");
                            bleClient.dataExchangeCharacteristic = descriptor.getCharacteristic();
                            bleClient.servicesDiscovered = true;
                        }
                        // The public key is sent once both notifications are set up, which happens
                        // on whichever of the two descriptor writes completes second. It goes to
                        // the data-exchange characteristic, and if queueWrite refuses it, the
                        // client disconnects.
                        if (bleClient.notificationsEnabled && (bleClient.servicesDiscovered && bleClient.dataExchangeCharacteristic != null)) {
                            McfBleProfile profile = bleClient.state;
                            profile.generateKeyPair2();
                            BluetoothGattCharacteristic dataCharacteristic = bleClient.dataExchangeCharacteristic;
                            byte[] packet = BlePacketBuilder.buildDataExchangeUuidPacket(
                                    profile.encodedPublicKey(), 0, profile.transferSid, profile.idBytes);
                            BleHelpers.logAppend(new StringBuilder("len = "), packet.length, bleClient.tag, "sendPublicKey");
                            if (!bleClient.gattConnection.queueWrite(dataCharacteristic, packet, 1)) {
                                Logger.logError(bleClient.tag, "onNotificationEnabled", "fail to send PublicKey, disconnect");
                                BleGattClient.disconnect(bleClient);
                            }
                        }
                    }
                }
                return;
            }
            default:
                super.onDescriptorWrite(gatt, descriptor, status);
                return;
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        switch (this.kind) {
            case 2: {
                super.onMtuChanged(gatt, mtu, status);
                GattClient gattClient = (GattClient) this.target;
                if (status != 0) {
                    Logger.logWarn(gattClient.tag, "onMtuChanged", "fail! status = " + status);
                }
                BleMessage callback = gattClient.callback;
                if (callback != null) {
                    BleGattClient bleClient = (BleGattClient) callback.delegate;
                    // retryCount holds the reported MTU even when status shows a failure;
                    // onServicesDiscovered compares it with 512.
                    bleClient.retryCount = mtu;
                    // Before discovery finishes nothing more happens here. onServicesDiscovered
                    // later enables notifications itself if retryCount is 512, or requests the MTU
                    // again otherwise, so either callback order reaches notification setup.
                    if (!bleClient.infoReady) {
                        Logger.logError(bleClient.tag, "onMtuChanged", "Service is not discovered yet");
                    } else {
                        Logger.logLazy(bleClient.tag, "onMtuChanged", new ScanLogMessage(mtu, 3));
                        if (!callback.enableNotifications()) {
                            Logger.logWarn(bleClient.tag, "onMtuChanged", "Fail to enable notification");
                            BleGattClient.disconnect(bleClient);
                        }
                    }
                }
                return;
            }
            default:
                super.onMtuChanged(gatt, mtu, status);
                return;
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        switch (this.kind) {
            case 2: {
                super.onReadRemoteRssi(gatt, rssi, status);
                BleMessage callback = ((GattClient) this.target).callback;
                if (callback != null) {
                    // RSSI is posted as message 1004 with the value in arg1, so it is handled on
                    // the client's handler thread rather than on this callback's thread.
                    Handler handler = ((BleGattClient) callback.delegate).handler;
                    Message msg = handler.obtainMessage();
                    msg.what = 1004;
                    msg.arg1 = rssi;
                    handler.sendMessage(msg);
                }
                return;
            }
            default:
                super.onReadRemoteRssi(gatt, rssi, status);
                return;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        switch (this.kind) {
            case 2: {
                super.onServicesDiscovered(gatt, status);
                GattClient gattClient = (GattClient) this.target;
                // A failed status is only logged; the characteristics are still checked below.
                if (status != 0) {
                    Logger.logWarn(gattClient.tag, "onServicesDiscovered", "fail! status = " + status);
                }
                BleMessage callback = gattClient.callback;
                if (callback != null) {
                    BleGattClient bleClient = (BleGattClient) callback.delegate;
                    GattClient connection = bleClient.gattConnection;
                    UUID serviceUuid = BlePacketBuilder.SERVICE_UUID;
                    // Both READ_UUID and WRITE_UUID must exist under SERVICE_UUID. If either is
                    // missing, control falls through to the "No MCF UUID" disconnect.
                    if (connection.getCharacteristic(serviceUuid, BlePacketBuilder.READ_UUID) != null) {
                        UUID writeUuid = BlePacketBuilder.WRITE_UUID;
                        GattClient conn = bleClient.gattConnection;
                        if (conn.getCharacteristic(serviceUuid, writeUuid) != null) {
                            bleClient.scheduleTimeout(3000L);
                            bleClient.infoReady = true;
                            // The MTU was already stored as 512 by onMtuChanged, so the request is
                            // skipped and notifications are enabled now.
                            if (bleClient.retryCount == 512) {
                                Logger.logDebug(bleClient.tag, "onServicesDiscovered", "MTU is already updated. Enable Notification");
                                if (!callback.enableNotifications()) {
                                    Logger.logWarn(bleClient.tag, "onServicesDiscovered", "Fail to enable notification");
                                    BleGattClient.disconnect(bleClient);
                                }
                                return;
                            }
                            Logger.logDebug(bleClient.tag, "onServicesDiscovered", "MCF_UUID is discovered. Request MTU");
                            BluetoothGatt clientGatt = conn.gatt;
                            // A null gatt counts as a failed request, so a torn-down connection
                            // disconnects instead of waiting for onMtuChanged.
                            boolean failed = (clientGatt == null ? true : !clientGatt.requestMtu(512));
                            if (failed) {
                                Logger.logWarn(bleClient.tag, "onServicesDiscovered", "Fail to update MTU");
                                BleGattClient.disconnect(bleClient);
                            }
                            return;
                        }
                    }
                    Logger.logWarn(bleClient.tag, "onServicesDiscovered", "No MCF UUID");
                    BleGattClient.disconnect(bleClient);
                }
                return;
            }
            default:
                super.onServicesDiscovered(gatt, status);
                return;
        }
    }
}
