/*
 * Dispatches binder commands for a Bluetooth LE and UWB connectivity service. handleMessage
 * answers the status queries 5, 8, 9 and 10 inline and returns their result. Every other message
 * gets the caller's PID and UID stamped into its data Bundle and is queued to messageHandler, with
 * 0 returned at once. The static handlers take the service as an explicit first argument, read
 * their arguments from the message's Bundle, and reach the caster or subscriber side through
 * mainController. hasWifiPermission reads the stamped PID and UID, so a message that never passed
 * through handleMessage is judged to lack permission.
 */
package mcf;

import app.ble.CasterManager;
import app.ble.CasterTimeoutAlarmListener;
import app.ble.HandoverTimeoutAlarmListener;
import app.ble.MessagingSubscriber;
import app.ble.SubscriberManager;
import app.ble.gatt.EmojiRepo;
import app.ble.handshake.BleServer;
import app.ble2.BlePacketBuilder;
import app.ble2.HexRangeSupplier;
import app.ble2.McfBleProfile;
import app.bluetooth.subscriber.CasterBleBehavior;
import app.callback.ClientCallbackManager;
import app.callback.MessageCallback;
import app.mcf.DalleFenStub;
import app.store.BleDbManager;
import app.store.LegacyBleManager;
import app.util.UwbFeature;
import alarm.DataBundle;
import ble.device.BleDeviceState;
import ble.device.MessagingDevice;
import ble.scan.ScanDelegationManager;
import bitmask.BitUtils;
import rendavo.ProtocolHandler;
import messaging.MessageData;
import messaging.MessageListener;
import nearby.BaseConnector;
import nearby.D2dConnector;
import permission.WifiPermissions;
import uwb.ranging.RangingCallbackProxy;
import uwb.spec.AoaCapability;
import uwb.spec.UwbSpecParams;
import logging.Logger;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.uwb.UwbManager;

import java.nio.charset.StandardCharsets;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service implementation over DalleFenStub; the handlers below work through mainController and
 * context, so both must be set before any command is handled.
 */
public final class ConnectivityService extends DalleFenStub {
    public static final int DEFAULT_FLAG;

    public McfMainController mainController;
    public Context context;
    public ScanDelegationManager handlerManager;

    static {
        DEFAULT_FLAG = 0;
    }

    public final SparseArray pendingRequests = new SparseArray();
    /**
     * Queue for every command that handleMessage does not answer inline; it is built with this
     * instance, so it exists before the first message can arrive.
     */
    public final McfMessageHandler messageHandler = new McfMessageHandler(this);

    /**
     * Answers a pending handover request: msg.arg1 is the app id, and the Bundle in msg.obj
     * carries "allow", the target "deviceAddr" and optional JSON "contents". The response is sent
     * to the device over GATT notify or an L2CAP socket, the outcome goes to the caster's result
     * listener, and on an accepted reply a connection and a 30 s timeout are started. It returns
     * -1 only when msg.obj is not a Bundle; every other path, including Bluetooth being off,
     * returns 0.
     */
    public static int handleHandoverResponse(ConnectivityService this0, Message msg) {
        int arg1 = msg.arg1;
        boolean z = false;
        if (!(msg.obj instanceof Bundle)) {
            Logger.warn("DalleFenImpl", "fnHandoverResponse", "invalid Object type");
            return -1;
        }
        Bundle bundle2 = (Bundle) msg.obj;
        boolean boolean1 = bundle2.getBoolean("allow", false);
        JSONObject keyJsonContents = getKeyJsonContents(bundle2);
        McfMainController mainController = this0.mainController;
        String string = bundle2 == null ? null : bundle2.getString("deviceAddr");
        // True when the caller supplied its own contents; in that case the device's stored extra
        // JSON is not used.
        boolean z2 = keyJsonContents != null;
        // Relies on the CALLING_PID and CALLING_UID that handleMessage stamped into the message
        // data before queuing it.
        boolean hasWifiPermission = this0.hasWifiPermission(msg);
        if (mainController.casterManager == null || !mainController.getBleStatus()) {
            Logger.error("McfMainController", "sendHandoverResponse", "need to check permission or bluetooth status");
        } else {
            Logger.info("McfMainController", "sendHandoverResponse", "appId(" + arg1 + "), response(" + boolean1 + "), contentsUpdate(" + z2 + "), permissionGranted(" + hasWifiPermission + ")");
            // A single-bit app id is used directly as the BLE SID; otherwise i stays 0 and a SID
            // is picked from the device's handle below.
            boolean singleBit = BitUtils.isSingle(arg1);
            int i = singleBit ? arg1 : 0;
            CasterManager casterManager = mainController.casterManager;
            byte[] bArr = null;
            CasterBleBehavior casterBleBehavior = casterManager.casterBehavior;
            BleDeviceState deviceByAddress = casterBleBehavior.getDeviceByAddress(string);
            HandoverResultHandler resultHandler = casterManager.listener;
            // Unknown address: a temporary state object is built only so the listener has a device
            // class to report, and result code 1 is delivered without touching any transport.
            if (deviceByAddress == null) {
                BleDeviceState bleDeviceState = new BleDeviceState();
                if (i == 0) {
                    bleDeviceState.setDeviceClass(arg1);
                } else {
                    bleDeviceState.setDeviceClass(i);
                }
                Logger.error("CasterManager", "sendHandoverResponse", "failure, can't find bt device (" + Logger.maskAddress(string) + ")");
                resultHandler.onHandoverResult(bleDeviceState, 1);
            } else {
                // If no value from pairOf(arg1) shares a bit with the handle, i stays 0. Example:
                // if pairOf yields 2 then 4 and the handle is 0x4, 2 & 4 is 0 and 4 & 4 is not, so
                // i becomes 4.
                if (i == 0) {
                    // pick the first id of the app that the device advertises
                    int i2 = deviceByAddress.handle;
                    Iterator it = BitUtils.pairOf(arg1).iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        int intValue = ((Integer) it.next()).intValue();
                        if ((intValue & i2) != 0) {
                            i = intValue;
                            break;
                        }
                    }
                }
                Logger.debug("CasterManager", "sendHandoverResponse", "appId = " + arg1 + ", bleSID = 0x" + Integer.toHexString(i) + ", btAddress = " + Logger.maskAddress(string) + ", response = " + boolean1);
                // The chosen SID is stored on the device state and read back below as
                // connInterval, which is the value sent to the peer.
                deviceByAddress.setConnInterval(i);
                deviceByAddress.setChannelNumber(0);
                // Without Wi-Fi permission the listener gets code 8, and the method returns before
                // the 1 s alarm or any handover is scheduled.
                if (!hasWifiPermission) {
                    Logger.warn("CasterManager", "sendHandoverResponse", "Wifi permission denied");
                    resultHandler.onHandoverResult(deviceByAddress, 8);
                } else {
                    // Caller contents take priority; otherwise the device's stored JSON for this
                    // SID is used. When BitUtils.isEnabled(i) holds and nothing is stored, an
                    // empty object is sent, so the payload still carries an encrypted "{}".
                    if (!z2) {
                        keyJsonContents = deviceByAddress.getExtraJson(i);
                        if (BitUtils.isEnabled(i) && keyJsonContents == null) {
                            keyJsonContents = new JSONObject();
                        }
                    }
                    BluetoothDevice device = deviceByAddress.device;
                    int i3 = deviceByAddress.connInterval;
                    Logger.verbose(casterBleBehavior.tag, "onUserPermissionResponse", "response = " + boolean1 + ", transferBleSID = 0x" + Integer.toHexString(i3) + ", contents = " + Logger.maskJson(keyJsonContents));
                    // With no BluetoothDevice on the state, z stays false and the failure branch
                    // below reports code 1.
                    if (device != null) {
                        int i4 = deviceByAddress.connectionType;
                        int i5 = deviceByAddress.channelNumber;
                        BleServer bleServer = casterBleBehavior.bleServer;
                        McfBleProfile profile = bleServer.getProfile(device);
                        // A profile with no open socket is answered through the GATT server's
                        // handover characteristic; a profile with a socket is answered over that
                        // socket.
                        if (profile == null || profile.socket == null) {
                            LegacyBleManager legacyBleManager = bleServer.gattServerHolder;
                            BluetoothGattServer gattServer = (BluetoothGattServer) legacyBleManager.gattServer;
                            // Each lookup tolerates a null server or service, so any missing link
                            // leaves characteristic null and only a warning is logged.
                            BluetoothGattService service = gattServer == null ? null : gattServer.getService(BlePacketBuilder.SERVICE_UUID);
                            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(BlePacketBuilder.WRITE_UUID);
                            if (characteristic == null) {
                                Logger.warn("McfGattServer", "sendHandoverResponseGatt", "Fail to find Handover characteristic");
                            } else {
                                McfBleProfile profile2 = ((BleServer) legacyBleManager.subscriber).getProfile(device);
                                if (profile2 == null) {
                                    Logger.warn("McfGattServer", "sendHandoverResponseGatt", "No matching profile of " + Logger.maskAddress(device.getAddress()));
                                } else {
                                    // The SID, connection type and channel are written to the
                                    // profile before the notify is built, so later traffic on this
                                    // profile uses them; the SID is logged only when it changes.
                                    if (profile2.handoverSid != i3) {
                                        Logger.verboseLazy(profile2.logTag, "setHandoverBleSID", new HexRangeSupplier(profile2, i3, 1));
                                        profile2.handoverSid = i3;
                                    }
                                    profile2.connectionType = i4;
                                    profile2.challenge = i5;
                                    Logger.debug("McfGattServer", "sendHandoverResponseGatt", "bleSID = 0x" + Integer.toHexString(i3) + ", response = " + boolean1 + ", conT = " + i4 + ", ch = " + i5 + ", contents = " + Logger.maskJson(keyJsonContents));
                                    if (keyJsonContents != null) {
                                        // Contents are AES-encrypted with the profile's own
                                        // cipher; bArr stays null when there is no JSON, and the
                                        // payload is then built without contents.
                                        bArr = profile2.encryptAes(keyJsonContents.toString().getBytes(StandardCharsets.UTF_8));
                                    }
                                    // z records whether the notify was sent; it decides the result
                                    // code and whether the handover proceeds.
                                    z = legacyBleManager.sendNotify(device, characteristic, BlePacketBuilder.buildHandoverUuidResponsePayload(boolean1, i3, i4, i5, bArr), 1);
                                }
                            }
                        } else {
                            BluetoothSocket bluetoothSocket = profile.socket;
                            ProtocolHandler protocolHandler = bleServer.cocServer;
                            BluetoothDevice remoteDevice = bluetoothSocket.getRemoteDevice();
                            // The profile is looked up by the socket's remote device, which may
                            // differ from the state's address key.
                            McfBleProfile profile3 = ((BleServer) protocolHandler.mSessionId).getProfile(remoteDevice);
                            if (profile3 == null) {
                                Logger.warn("McfCocServer", "sendHandoverResponseCoc", "Null profile");
                            } else {
                                if (keyJsonContents != null) {
                                    bArr = profile3.encryptAes(keyJsonContents.toString().getBytes(StandardCharsets.UTF_8));
                                }
                                z = ProtocolHandler.sendHandoverResponse(bluetoothSocket, profile3, i3, boolean1, i4, i5, bArr);
                            }
                        }
                    }
                    // Success reports code 10 and clears the pending handover address; failure
                    // reports code 1. Either way the handover step is stopped next.
                    if (z) {
                        casterBleBehavior.servicesHolder.manager.listener.onHandoverResult(deviceByAddress, 10);
                        casterBleBehavior.handoverAddress = null;
                    } else {
                        Logger.error(casterBleBehavior.tag, "onUserPermissionResponse", "Fail to notify the response = " + boolean1);
                        casterBleBehavior.servicesHolder.manager.listener.onHandoverResult(deviceByAddress, 1);
                    }
                    casterBleBehavior.stopHandover(true);
                    AlarmManager alarmManager = casterManager.alarmManager;
                    // Exact alarms need the exact-alarm permission, so without it the same alarm
                    // is scheduled inexactly. ELAPSED_REALTIME_WAKEUP matches the elapsedRealtime()
                    // base. A null handler runs the listener on the main looper.
                    if (alarmManager.canScheduleExactAlarms()) {
                        // Both branches fire CasterTimeoutAlarmListener 1000 ms after now on the
                        // elapsed-realtime clock; they differ only in exactness.
                        long elapsedRealtime = SystemClock.elapsedRealtime() + 1000;
                        CasterTimeoutAlarmListener casterTimeoutAlarmListener2 = new CasterTimeoutAlarmListener(casterManager, 0);
                        casterManager.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime, "startSubscriberHandover", casterTimeoutAlarmListener2, null);
                    } else {
                        long elapsedRealtime2 = SystemClock.elapsedRealtime() + 1000;
                        CasterTimeoutAlarmListener casterTimeoutAlarmListener3 = new CasterTimeoutAlarmListener(casterManager, 0);
                        casterManager.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime2, "startSubscriberHandover", casterTimeoutAlarmListener3, null);
                    }
                    // The peer connection starts only when the notify went out, the user allowed
                    // it, and the device named a non-zero connection type.
                    if (z && boolean1 && deviceByAddress.connectionType != 0) {
                        // handoverActive guards against a second concurrent handover; it is set
                        // before the connection attempt, and the copied device state is kept for
                        // the timeout handler.
                        if (casterManager.handoverActive) {
                            Logger.info("CasterManager", "startHandover", "can not start handover because handover was already started");
                        } else {
                            // Re-fetched by address key, so deviceByAddress2 may be null; in that
                            // case no connection is made but the timeout alarm is still armed.
                            BleDeviceState deviceByAddress2 = casterBleBehavior.getDeviceByAddress(deviceByAddress.addressKey);
                            casterManager.handoverActive = true;
                            casterManager.handoverDevice = new BleDeviceState(deviceByAddress);
                            if (deviceByAddress2 != null) {
                                int i6 = deviceByAddress2.connectionType;
                                // A connector is created only when the connection type shares a
                                // bit with mask 4099; a connector that is not a D2dConnector is
                                // logged and not used.
                                if (i6 != 0 && (i6 & 4099) != 0) {
                                    Logger.info("CasterManager", "connectDevice", "McfDevice = " + Logger.maskAddress(deviceByAddress2.addressKey));
                                    Context context = casterManager.context;
                                    BaseConnector connector = casterManager.connectorRouter.createConnector(context, deviceByAddress2);
                                    if (!(connector instanceof D2dConnector)) {
                                        Logger.critical("CasterManager", "connectDevice", "fail to createConnector " + deviceByAddress2.connectionType);
                                    } else {
                                        connector.connect(context, deviceByAddress2, 0);
                                    }
                                }
                            }
                            // The listener is kept in handoverAlarm so it can be referenced later;
                            // it fires 30000 ms after now, exact when the platform allows it.
                            HandoverTimeoutAlarmListener handoverTimeoutAlarmListener = new HandoverTimeoutAlarmListener(casterManager, deviceByAddress2);
                            casterManager.handoverAlarm = handoverTimeoutAlarmListener;
                            if (alarmManager.canScheduleExactAlarms()) {
                                long elapsedRealtime3 = SystemClock.elapsedRealtime() + 30000;
                                HandoverTimeoutAlarmListener handoverTimeoutAlarmListener2 = casterManager.handoverAlarm;
                                casterManager.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime3, "startHandover", handoverTimeoutAlarmListener2, null);
                            } else {
                                long elapsedRealtime4 = SystemClock.elapsedRealtime() + 30000;
                                HandoverTimeoutAlarmListener handoverTimeoutAlarmListener3 = casterManager.handoverAlarm;
                                casterManager.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime4, "startHandover", handoverTimeoutAlarmListener3, null);
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Returns the "deviceAddr" string, or null for a null Bundle or a missing key.
     */
    public static String getDeviceAddress(Bundle bundle) {
        if (bundle != null) {
            return bundle.getString("deviceAddr");
        }
        return null;
    }

    /**
     * Runs one messaging command, selected by msg.what, for the callback binder held under
     * "MessageCallback" in the Bundle in msg.obj. Codes 124, 125, 126 and 127 act on the
     * subscriber-side GATT client; 217, 218 and 219 act on the caster-side registry. The return
     * value is 0 on success and -1 otherwise, including an unknown code or no callback binder.
     * msg.obj must be a Bundle.
     */
    public static int handleMessagingCommand(ConnectivityService this0, Message msg) {
        Bundle bundle = (Bundle) msg.obj;
        MessageCallback messageCallback = null;
        IBinder binder = bundle.getBinder("MessageCallback");
        MessageListener messageListener;
        if (binder == null) {
            messageListener = null;
        } else {
            // In-process callers get their own listener object back; remote callers get a new
            // listener wrapping the binder. Either way a MessageCallback pairing the Bundle's
            // MessageData with that listener is built.
            IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mcf.messaging.IMcfMessageCallback");
            if (localInterface instanceof MessageListener) {
                messageListener = (MessageListener) localInterface;
            } else {
                messageListener = new MessageListener();
                messageListener.remote = binder;
            }
        }
        if (messageListener != null) {
            MessageData messageData = new MessageData(bundle);
            messageCallback = new MessageCallback(messageData, messageListener);
        }
        if (messageCallback != null) {
            String targetAddr = messageCallback.message.deviceBleAddress;
            int what = msg.what;
            // i holds the failure value -1 that the paths returning i give back.
            int i = -1;
            int result;
            if (what != 124) {
                if (what != 125) {
                    if (what != 126) {
                        if (what != 127) {
                            if (what != 217) {
                                if (what != 218) {
                                    // Code 219 sends the JSON reply to a peer, but only for a
                                    // callback that code 217 registered earlier. Every failure is
                                    // also reported through emitResult, with -2 marking a failed
                                    // send.
                                    if (what == 219) {
                                        CasterManager casterManager = this0.mainController.casterManager;
                                        if (casterManager == null) {
                                            return -1;
                                        }
                                        EmojiRepo emojiRepo = casterManager.casterBehavior.eventDispatcher;
                                        // The registry is looked up with contains, so whether a
                                        // new MessageCallback for the same binder matches depends
                                        // on MessageCallback's equality.
                                        if (!((ArrayList) emojiRepo.entries).contains(messageCallback)) {
                                            Logger.error("GattMessagingCasterImpl", "sendResponse", "No registered callback");
                                            EmojiRepo.emitResult(messageCallback, -1, -1);
                                            return -1;
                                        }
                                        MessageData messageData2 = messageCallback.message;
                                        String deviceAddress = messageData2.deviceAddress;
                                        BleDbManager bleDbManager = (BleDbManager) emojiRepo.typeface;
                                        BluetoothDevice bluetoothDevice = null;
                                        BleDeviceState findLatestByAddress;
                                        // The classic device address is tried first; only if it is
                                        // missing or unknown does the lookup fall back to the BLE
                                        // address key, which logs a warning.
                                        if (deviceAddress != null && (findLatestByAddress = bleDbManager.findLatestByAddress(deviceAddress)) != null) {
                                            bluetoothDevice = findLatestByAddress.device;
                                        } else if (targetAddr != null) {
                                            BleDeviceState findLatestByKey = bleDbManager.findLatestByKey(targetAddr);
                                            if (findLatestByKey != null) {
                                                Logger.warn("GattMessagingCasterImpl", "getBluetoothDevice", "Getting from LE " + Logger.maskAddress(targetAddr) + " (should not reached)");
                                                bluetoothDevice = findLatestByKey.device;
                                            }
                                        }
                                        if (bluetoothDevice == null) {
                                            Logger.error("GattMessagingCasterImpl", "sendResponse", "No matching device");
                                            EmojiRepo.emitResult(messageCallback, -1, -1);
                                            return -1;
                                        }
                                        JSONObject jSONObject = messageData2.json;
                                        if (jSONObject == null) {
                                            Logger.warn("GattMessagingCasterImpl", "sendResponse", "JSON contents is not set");
                                            EmojiRepo.emitResult(messageCallback, -1, -1);
                                            return -1;
                                        }
                                        int bleSid = messageCallback.code;
                                        Logger.debug("GattMessagingCasterImpl", "sendResponse", "bleSID = 0x" + Integer.toHexString(bleSid) + ", " + Logger.maskAddress(bluetoothDevice.getAddress()) + ", json = " + Logger.maskJson(jSONObject));
                                        // A SID that passes isValidCode is sent under 0x8000 in
                                        // place of its own value; any other SID is sent unchanged,
                                        // while the DataBundle always carries the real SID.
                                        int i2 = BitUtils.isValidCode(bleSid) ? 0x8000 : bleSid;
                                        DataBundle dataBundle = new DataBundle(bleSid, "CMsg", jSONObject);
                                        BleServer bleServer = (BleServer) emojiRepo.cache;
                                        if (!bleServer.sendAdditionalInfoPartial(bluetoothDevice, i2, dataBundle, null, null)) {
                                            Logger.warn("GattMessagingCasterImpl", "sendResponse", "Fail to sendAdditionalInfoPartial");
                                            EmojiRepo.emitResult(messageCallback, -1, -2);
                                            return -1;
                                        }
                                        // Success is reported with status 1 and error 0 before
                                        // returning.
                                        EmojiRepo.emitResult(messageCallback, 1, 0);
                                        return 0;
                                    }
                                    return -1;
                                }
                                // Code 218 removes the callback. Removing the last one turns off
                                // associated-messaging support on the server and clears the
                                // codepoints map; removing an unknown callback still returns 0.
                                CasterManager casterManager2 = this0.mainController.casterManager;
                                if (casterManager2 == null) {
                                    return -1;
                                }
                                EmojiRepo emojiRepo2 = casterManager2.casterBehavior.eventDispatcher;
                                ArrayList arrayList = (ArrayList) emojiRepo2.entries;
                                arrayList.remove(messageCallback);
                                if (arrayList.isEmpty()) {
                                    ((BleServer) emojiRepo2.cache).setAssociatedMessagingSupported(false);
                                    ((ArrayMap) emojiRepo2.codepoints).clear();
                                }
                                Logger.debug("GattMessagingCasterImpl", "close", "Done. # of server = " + arrayList.size());
                                return 0;
                            }
                            // Code 217 registers a caster-side callback. The GATT server is
                            // started on every call, including duplicates.
                            CasterManager casterManager3 = this0.mainController.casterManager;
                            if (casterManager3 == null) {
                                return -1;
                            }
                            CasterBleBehavior casterBleBehavior = casterManager3.casterBehavior;
                            casterBleBehavior.startGattServer();
                            EmojiRepo emojiRepo3 = casterBleBehavior.eventDispatcher;
                            ArrayList arrayList2 = (ArrayList) emojiRepo3.entries;
                            // The first registration switches on associated-messaging support. An
                            // empty list cannot hold a duplicate, so the flag is never set for a
                            // request that is then rejected.
                            if (arrayList2.isEmpty()) {
                                ((BleServer) emojiRepo3.cache).setAssociatedMessagingSupported(true);
                            }
                            if (arrayList2.contains(messageCallback)) {
                                Logger.error("GattMessagingCasterImpl", "open", "Duplicated request");
                                EmojiRepo.emitResult(messageCallback, -1, -1);
                                return i;
                            }
                            arrayList2.add(messageCallback);
                            Logger.debug("GattMessagingCasterImpl", "open", "Done. # of server = " + arrayList2.size());
                            return 0;
                        } else {
                            // Code 127 sets how often RSSI is reported for the callback's device;
                            // the Bundle's "rssiInterval" defaults to 0.
                            long rssiInterval = bundle.getLong("rssiInterval", 0L);
                            SubscriberManager subscriberManager4 = this0.mainController.subscriberManager;
                            if (subscriberManager4 == null) {
                                return -1;
                            }
                            MessagingSubscriber messagingSubscriber4 = subscriberManager4.deviceManager.secondaryGattClient;
                            // The stored callback is used from here on, so its results go to the
                            // originally registered listener rather than to the new wrapper.
                            MessageCallback registered = (MessageCallback) ((ClientCallbackManager) messagingSubscriber4.callbacks).find(messageCallback);
                            if (registered == null) {
                                messageCallback.notifyMessageResult(-2, -1);
                                Logger.error("GattMessagingSubscriberImpl", "getMessageDeviceRssi", "No registered callback");
                                return -1;
                            }
                            MessagingDevice messagingDevice = messagingSubscriber4.findMessagingDevice(registered);
                            if (messagingDevice == null) {
                                registered.notifyMessageResult(-2, -1);
                                Logger.warn("GattMessagingSubscriberImpl", "getMessageDeviceRssi", "messagingDevice is not found");
                                return -1;
                            }
                            // Values from 1 to 100 are raised to 100; 0, negatives and values
                            // above 100 are kept. Example: 50 becomes 100, 250 stays 250, 0 stays
                            // 0.
                            if (rssiInterval > 0L && rssiInterval <= 100L) {
                                Logger.debug("MessagingDevice", "setRssiReportState", "Too low " + rssiInterval + ", adjust to minimum 100");
                                messagingDevice.lastUpdateTime = 100L;
                            } else {
                                messagingDevice.lastUpdateTime = rssiInterval;
                            }
                            messagingSubscriber4.updateRssiReportState(messagingDevice);
                            // Status 2 with error 0 tells the caller the report state was applied.
                            registered.notifyMessageResult(2, 0);
                            result = 0;
                        }
                    } else {
                        // Code 126 closes the callback on the subscriber client; a missing
                        // subscriber manager or a false close both give -1.
                        SubscriberManager subscriberManager = this0.mainController.subscriberManager;
                        if (subscriberManager != null && subscriberManager.deviceManager.secondaryGattClient.close(messageCallback)) {
                            result = 0;
                        } else {
                            result = -1;
                        }
                    }
                } else {
                    // Code 125 opens a subscriber-side session: a callback already registered is
                    // refused, otherwise it is registered and its message sent, and the result
                    // follows that send.
                    SubscriberManager subscriberManager2 = this0.mainController.subscriberManager;
                    boolean opened = false;
                    if (subscriberManager2 != null) {
                        MessagingSubscriber messagingSubscriber2 = subscriberManager2.deviceManager.secondaryGattClient;
                        ClientCallbackManager callbackManager2 = (ClientCallbackManager) messagingSubscriber2.callbacks;
                        if (callbackManager2.contains(messageCallback)) {
                            Logger.error("GattMessagingSubscriberImpl", "open", "Duplicated request");
                            messageCallback.notifyMessageResult(-1, -1);
                        } else {
                            callbackManager2.register(messageCallback);
                            Logger.debug("GattMessagingSubscriberImpl", "open", "Done. # of client = " + callbackManager2.size());
                            opened = messagingSubscriber2.send(messageCallback);
                        }
                    }
                    result = opened ? 0 : -1;
                }
            } else {
                // Code 124 re-sends a registered callback with a possibly new target address. It
                // fails when the callback or its device is unknown, or when the device already has
                // a count above 0 and its name differs from the requested address.
                SubscriberManager subscriberManager3 = this0.mainController.subscriberManager;
                boolean validated = false;
                if (subscriberManager3 != null) {
                    MessagingSubscriber messagingSubscriber3 = subscriberManager3.deviceManager.secondaryGattClient;
                    ClientCallbackManager callbackManager3 = (ClientCallbackManager) messagingSubscriber3.callbacks;
                    MessageCallback registered3 = (MessageCallback) callbackManager3.find(messageCallback);
                    if (registered3 == null) {
                        Logger.error("GattMessagingSubscriberImpl", "validateTargetAddress", "No registered callback");
                        messageCallback.notifyMessageResult(-1, -1);
                    } else {
                        MessagingDevice messagingDevice3 = messagingSubscriber3.findMessagingDevice(registered3);
                        if (messagingDevice3 == null) {
                            Logger.error("GattMessagingSubscriberImpl", "validateTargetAddress", "Fail to get messagingDevice");
                            messageCallback.notifyMessageResult(-1, -1);
                        } else if (messagingDevice3.count == 0 || messagingDevice3.name.equals(targetAddr)) {
                            // the target may only change while the device is not connected
                            callbackManager3.register(messageCallback);
                            validated = messagingSubscriber3.send(messageCallback);
                        } else {
                            Logger.error("GattMessagingSubscriberImpl", "validateTargetAddress", "Updating target address is not allowed after connecting");
                            messageCallback.notifyMessageResult(-1, -1);
                        }
                    }
                }
                result = validated ? 0 : -1;
            }
            // Collapses the subscriber-side results to 0 or -1 so every code reports the same way.
            if (result == -1) {
                return i;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Parses the "contents" string. A null Bundle, a missing or empty string, or malformed JSON
     * gives null, and malformed JSON is also logged.
     */
    public static JSONObject getKeyJsonContents(Bundle bundle) {
        String string = null;
        if (bundle != null) {
            string = bundle.getString("contents", null);
        }
        if (string == null || string.length() <= 0) {
            return null;
        }
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            Logger.error("DalleFenImpl", "getKeyJsonContents", "JSONException " + e.getMessage());
            return null;
        }
    }

    /**
     * Unwraps the "rangingCallback" binder like the messaging callback: the local object when
     * in-process, else a proxy holding the remote binder, and null when absent. The Bundle must
     * not be null.
     */
    public static RangingCallbackProxy getRangingCallback(Bundle bundle) {
        IBinder binder = bundle.getBinder("rangingCallback");
        RangingCallbackProxy callback;
        if (binder == null) {
            callback = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mcf.ranging.IMcfUWBRangingCallback");
            if (localInterface instanceof RangingCallbackProxy) {
                callback = (RangingCallbackProxy) localInterface;
            } else {
                callback = new RangingCallbackProxy();
                callback.remote = binder;
            }
        }
        return callback;
    }

    @Override
    public final int handleMessage(Message msg) {
        int result = -1;
        if (msg == null) {
            Logger.error("DalleFenImpl", "internalCommand ", "invalid argument");
            return -1;
        }
        int i = msg.what;
        int status = 0;
        // Only the status queries 5, 8, 9 and 10 are answered in this call.
        if (!(5 == i || 8 == i || 9 == i || 10 == i)) {
            // everything except the status queries runs on the handler with the caller's identity attached
            int callingPid = Binder.getCallingPid();
            int callingUid = Binder.getCallingUid();
            // getData creates an empty Bundle when the message has none, so the PID and UID can
            // always be stored and read back later by hasWifiPermission.
            Bundle bundle2 = msg.getData();
            bundle2.putInt("CALLING_PID", callingPid);
            bundle2.putInt("CALLING_UID", callingUid);
            this.messageHandler.sendMessage(msg);
            return 0;
        }
        // The caller's identity is cleared so the checks below run as this service. Every branch
        // falls through to restoreCallingIdentity, because the only call here that can throw is
        // inside the try in case 10.
        long k = Binder.clearCallingIdentity();
        // Query 5 with arg2 1 asks about BLE and with arg2 2 about UWB. status ^ 1 turns "on" into
        // 0 and "off" into 1, and any other arg2 leaves status 0, so the result is 1.
        if (5 == msg.what) {
            McfMainController mainController = this.mainController;
            if (msg.arg2 == 1) {
                status = mainController.getBleStatus() ? 1 : 0;
            } else if (msg.arg2 == 2) {
                status = mainController.getUwbStatus() ? 1 : 0;
            }
            result = status ^ 1;
        } else if (8 == msg.what) {
            int uwbState = UwbFeature.resultOk;
            Logger.warn("UwbFeature", "enable", "not supported");
            // Enabling UWB this way is refused with -2.
            result = -2;
        } else if (9 == msg.what) {
            result = UwbFeature.getRestrictionStatus(this.mainController.context);
        } else if (10 == msg.what) {
            // Query 10 reports angle-of-arrival support: 2 for azimuth and elevation, 1 for
            // azimuth only, 0 for elevation only or neither. It stays -1 when the hardware
            // feature, the UwbManager, or reading the FiRa spec bundle fails.
            Context context = this.mainController.context;
            int uwbState = UwbFeature.resultOk;
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null ? false : packageManager.hasSystemFeature("samsung.hardware.uwb")) {
                UwbManager uwbManager = context.getSystemService(UwbManager.class);
                if (uwbManager == null) {
                    Logger.warn("UwbFeature", "checkAoASupport", "null Manager");
                } else {
                    try {
                        AbstractCollection capabilities = UwbSpecParams.fromBundle(uwbManager.getSpecificationInfo().getPersistableBundle("fira")).aoaCapabilities;
                        boolean hasAzimuth = capabilities.contains(AoaCapability.HAS_AZIMUTH_SUPPORT);
                        boolean hasElevation = capabilities.contains(AoaCapability.HAS_ELEVATION_SUPPORT);
                        // Example: capabilities holding only HAS_ELEVATION_SUPPORT fail both inner
                        // tests and give 0, the same as having neither.
                        if (hasAzimuth || hasElevation) {
                            if (hasAzimuth && !hasElevation) {
                                result = 1;
                            } else if (hasAzimuth && hasElevation) {
                                result = 2;
                            } else {
                                result = 0;
                            }
                        } else {
                            result = 0;
                        }
                    } catch (Exception e) {
                        Logger.critical("UwbFeature", "checkAoASupport", "Exception : " + e.getMessage());
                    }
                }
            }
        }
        Binder.restoreCallingIdentity(k);
        return result;
    }

    /**
     * Checks the Wi-Fi permissions against the PID and UID that handleMessage stamped on the
     * message, not the current binder caller. A PID or UID of 0, which is what getInt returns when
     * the keys are missing, counts as no permission.
     */
    public final boolean hasWifiPermission(Message msg) {
        PackageManager pm = this.context.getPackageManager();
        int pid = msg.getData().getInt("CALLING_PID");
        int uid = msg.getData().getInt("CALLING_UID");
        if (uid == 0 || pid == 0) {
            Logger.warn("DalleFenImpl", "hasWifiPermission", "invalid pid, uid");
            return false;
        }
        String[] packages = pm.getPackagesForUid(uid);
        // Only the first package sharing the UID decides the target SDK; a UID with no packages is
        // refused.
        String name = (packages == null || packages.length <= 0) ? null : packages[0];
        if (name == null) {
            Logger.warn("DalleFenImpl", "hasWifiPermission", "invalid appName");
            return false;
        }
        try {
            int targetSdkVersion = pm.getApplicationInfo(name, 0x800000).targetSdkVersion;
            // Apps targeting SDK 32 or lower are checked against the LEGACY pair and newer apps
            // against the CURRENT pair. Either permission of the pair is enough.
            if (targetSdkVersion <= 32) {
                String[] permissions = WifiPermissions.LEGACY;
                for (int i = 0; i < 2; i++) {
                    String next = permissions[i];
                    // checkPermission returns 0 (PERMISSION_GRANTED) when the permission is held;
                    // the loop reads exactly the first two entries of the array.
                    if (this.context.checkPermission(next, pid, uid) == 0) {
                        return true;
                    }
                }
                return false;
            } else {
                String[] permissions = WifiPermissions.CURRENT;
                for (int i = 0; i < 2; i++) {
                    String next = permissions[i];
                    if (this.context.checkPermission(next, pid, uid) == 0) {
                        return true;
                    }
                }
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("DalleFenImpl", "hasWifiPermission", "NameNotFound - " + e.getMessage());
            return false;
        }
    }
}
