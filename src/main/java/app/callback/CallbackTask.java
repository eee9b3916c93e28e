/*
 * Runs deferred work for the BLE callback managers and the GATT server on whatever thread the task
 * is posted to. Most kinds handle a client whose callback died: they log it and hand the dead
 * entry back to the owning manager, and some kinds then run a follow-up action. Kind 5 passes a
 * GATT server connection change to every registered caster or subscriber behavior. Kind 6 applies
 * a GATT result to the device table and notifies listeners; for a data exchange it also checks the
 * connection limit. The constructor sets the fields once and only run reads them, so each task
 * carries exactly one event.
 */
package app.callback;

import alarm.CallbackEntry;
import alarm.ConnectionController;
import alarm.DataBundle;
import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.BaAdvertiseEntry;
import app.ble.callbacks.BaAdvertiseManager;
import app.ble.callbacks.BaScanEntry;
import app.ble.callbacks.BaScanManager;
import app.ble.callbacks.DiscoveryCallback;
import app.ble.callbacks.FilteredScanManager;
import app.ble.handshake.BleServer;
import app.ble.handshake.DeviceLog;
import app.ble.handshake.ResultConsumer;
import app.ble2.BlePacketBuilder;
import app.ble2.McfBleProfile;
import app.bluetooth.subscriber.CallbackFunction;
import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.LazyLogMessage;
import app.bluetooth.subscriber.SubscriberBleBehavior;
import app.bluetooth.subscriber.TargetHolder;
import app.bluetooth.subscriber.ValueConsumer;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import app.store.LegacyBleManager;
import bitmask.BitUtils;
import ble.device.BleDeviceState;
import ble.device.StatusLogText;
import bluetooth.BluetoothUtil;
import app.util.BinaryUtil;
import app.ble.CasterConnectionListener;
import app.ble.UwbOobGattCasterImpl;
import app.ble.gatt.EmojiRepo;
import logging.Logger;
import mcf.HandoverDispatcher;
import mcf.McfMainController;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Runnable posted by the callback managers and the BLE server; {@code kind} selects the work.
 * For kind 5 {@code appId} carries the GATT connection state, for kind 6 the GATT result type.
 */
public final class CallbackTask implements Runnable {

    /**
     * Chooses the branch in run. Values 0 to 10 have their own case; any other value takes the
     * default, which treats target as a FilteredScanManager and payload as a DiscoveryCallback.
     */
    public final int kind;
    /**
     * Cast in run to the type the kind expects, so a mismatch between kind and target throws
     * ClassCastException when the task runs, not when it is built.
     */
    public final Object target;
    public final int appId;
    /**
     * Holds the dead callback entry, a BluetoothDevice for kind 5 or an McfBleProfile for kind 6,
     * and is cast per kind.
     */
    public final Object payload;

    /**
     * ClientCallbackManager uses this constructor with kinds 0, 2 and 3. Note that payload comes
     * before kind here, while the server constructor takes payload before appId.
     */
    public CallbackTask(ConnectionController target, int appId2, CallbackEntry payload2, int kind2) {
        this.kind = kind2;
        this.target = target;
        this.appId = appId2;
        this.payload = payload2;
    }

    /**
     * Server-side constructor, used for kinds 5 and 6, where payload is a device or a GATT result.
     */
    public CallbackTask(BleServer target, Object payload2, int appId2, int kind2) {
        this.kind = kind2;
        this.target = target;
        this.payload = payload2;
        this.appId = appId2;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        int id = this.appId;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                {
                    // BA manager: the dead entry and its boxed id go to the HandoverDispatcher
                    // held in callback, which must be of that type for this kind.
                    ClientCallbackManager manager = (ClientCallbackManager) target;
                    Logger.warn("BleAdapterCallbackManager", "onCallbackDied",
                            "client was dead, unregister bleAdapter callback appId:" + id);
                    Integer boxedId = id;
                    CallbackEntry entry = (CallbackEntry) payload;
                    ((HandoverDispatcher) manager.callback).accept(boxedId, entry);
                    return;
                }
            case 1:
                {
                    CallbackDispatcher manager = (CallbackDispatcher) target;
                    // In kinds 1 and 4, id 1 means all of the client's callbacks go, so the
                    // manager's handler runs instead of passing on the single entry.
                    if (id == 1) {
                        Logger.warn("CasterCallbackManager", "onCallbackDied",
                                "client was dead, unregister All callback appId:" + id);
                        manager.handler.run();
                    } else {
                        Logger.warn("CasterCallbackManager", "onCallbackDied",
                                "client was dead, unregister caster callback appId:" + id);
                        Integer boxedId = id;
                        CallbackEntry entry = (CallbackEntry) payload;
                        ((HandoverDispatcher) manager.listener).accept(boxedId, entry);
                    }
                    return;
                }
            case 2:
                {
                    ClientCallbackManager manager = (ClientCallbackManager) target;
                    Logger.warn("KeepDeviceCallbackManager", "onCallbackDied", "appId:" + id);
                    // The KeepDevice entry is switched off before it is passed on, so the consumer
                    // receives it already disabled.
                    CasterCallback casterCallback = (CasterCallback) payload;
                    casterCallback.enabled = false;
                    ((ValueConsumer) manager.callback).accept(casterCallback);
                    return;
                }
            case 3:
                {
                    ClientCallbackManager manager = (ClientCallbackManager) target;
                    // Here the id is logged in hex as a bleSID. The message callback goes to the
                    // manager's CallbackFunction, and its return value is ignored.
                    Logger.warn("MessageCallbackManager", "onCallbackDied", "bleSID=0x" + Integer.toHexString(id));
                    ((CallbackFunction) manager.callback).apply((MessageCallback) payload);
                    return;
                }
            case 4:
                {
                    CallbackDispatcher manager = (CallbackDispatcher) target;
                    if (id == 1) {
                        Logger.warn("SubscriberCallbackManager", "onCallbackDied",
                                "client was dead, unregister All callback appId:" + id);
                        manager.handler.run();
                    } else {
                        Logger.warn("SubscriberCallbackManager", "onCallbackDied",
                                "client was dead, unregister subscriber callback appId:" + id);
                        Integer boxedId = id;
                        CallbackEntry entry = (CallbackEntry) payload;
                        ((HandoverDispatcher) manager.listener).accept(boxedId, entry);
                    }
                    return;
                }
            case 5:
                {
                    BleServer bleServer = (BleServer) target;
                    BluetoothDevice device = (BluetoothDevice) payload;
                    bleServer.getProfile(device);
                    // Iterating a copy of startCallbacks keeps this loop stable even if a handler
                    // adds or removes start callbacks while it runs. Set.copyOf also throws if the
                    // set holds a null element.
                    for (Iterator iterator = Set.copyOf(bleServer.startCallbacks).iterator(); iterator.hasNext();) {
                        TargetHolder holder = (TargetHolder) iterator.next();
                        // Holder kind 0 marks a caster behavior; every other holder kind is
                        // treated as a subscriber behavior.
                        switch (holder.kind) {
                            case 0:
                                {
                                    CasterBleBehavior behavior = (CasterBleBehavior) holder.owner;
                                    // A caster using COC ignores all GATT server state changes.
                                    if (behavior.usingCoc) {
                                        Logger.log(behavior.tag, "onConnectionStateChange", "Ignore GATT Server cause of COC");
                                        continue;
                                    }
                                    // id follows the Android connection states: 2 means connected
                                    // and 0 means disconnected. Any other state is only logged.
                                    if (id == 2) {
                                        CasterBleBehavior.onDeviceConnected(behavior, device);
                                        Logger.log("BleUtil", "BleConnectionLoad",
                                                "Slave = " + BluetoothUtil.getConnectedCount(BluetoothAdapter.getDefaultAdapter(), 1)
                                                + ", Master = " + BluetoothUtil.getConnectedCount(BluetoothAdapter.getDefaultAdapter(), 0));
                                        continue;
                                    }
                                    if (id == 0) {
                                        CasterBleBehavior.onDeviceDisconnected(behavior, device);
                                        continue;
                                    }
                                    Logger.warn(behavior.tag, "onConnectionStateChange", "(GattServer) Unknown State");
                                    continue;
                                }
                            default:
                                {
                                    SubscriberBleBehavior behavior = (SubscriberBleBehavior) holder.owner;
                                    // Without a handover target the subscriber ignores the event.
                                    if (!behavior.hasHandoverTarget()) {
                                        Logger.warn(behavior.logTag, "onConnectionStateChange", "Null handover target");
                                        continue;
                                    }
                                    // The state looked up is the one for the current handover
                                    // device id, not for the device that changed state.
                                    BleDeviceState deviceState = behavior.deviceTable.getByDeviceId(behavior.handoverDeviceId);
                                    Logger.debugLazy(behavior.logTag, "onConnectionStateChange", new LazyLogMessage(device, deviceState, 2));
                                    // The event is skipped if the handover device is known and its
                                    // bondState is non-zero. A missing state, or a bondState of 0,
                                    // lets it through.
                                    if (deviceState != null && deviceState.bondState != 0) {
                                        continue;
                                    }
                                    if (id == 2) {
                                        behavior.handleRecoveryHandoverConnected(device);
                                        continue;
                                    }
                                    if (id == 0) {
                                        Logger.debug(behavior.logTag, "handleRecoveryHandoverDisconnected",
                                                "(GattServer) STATE_DISCONNECTED");
                                        // On disconnect, the latest state stored under this
                                        // address is looked up and disconnected. An unknown
                                        // address is only logged.
                                        String address = device.getAddress();
                                        BleDeviceState findLatestByKey = behavior.deviceTable.findLatestByKey(address);
                                        if (findLatestByKey == null) {
                                            Logger.debug(behavior.logTag, "disconnect", "device is null");
                                            continue;
                                        }
                                        behavior.disconnectDevice(findLatestByKey);
                                    }
                                    continue;
                                }
                        }
                    }
                    // The server's profile for the device is dropped only after the loop, once
                    // every behavior has handled the disconnect. Other states keep the profile.
                    if (id == 0) {
                        bleServer.removeProfile(device);
                    }
                    return;
                }
            case 6:
                // Every start callback sees the result, but only caster holders (kind 0) act on
                // it. Unlike kind 5, this walks the live set rather than a copy.
                for (TargetHolder holder : ((BleServer) target).startCallbacks) {
                    McfBleProfile result = (McfBleProfile) payload;
                    switch (holder.kind) {
                        case 0:
                            {
                                String deviceId = result.deviceId;
                                CasterBleBehavior behavior = (CasterBleBehavior) holder.owner;
                                // The state is looked up by the result's deviceId. Null means
                                // nothing is stored under that id yet.
                                BleDeviceState deviceState = behavior.deviceTable.getByDeviceId(deviceId);
                                EmojiRepo registry = behavior.eventDispatcher;
                                UwbOobGattCasterImpl notifier = behavior.retryQueue;
                                BleDbManager deviceTable = behavior.deviceTable;
                                CasterConnectionListener coordinator = behavior.servicesHolder;
                                // Result types: 0 creates or updates the device from a data
                                // exchange, 1 refreshes session fields on a known device, and 2
                                // records a handover. Any other type is ignored.
                                if (id != 0) {
                                    if (id != 1) {
                                        if (id != 2) {
                                            continue;
                                        }
                                        // A handover result for an unknown device is only logged;
                                        // it emits nothing and leaves handoverAddress unchanged.
                                        if (deviceState == null) {
                                            Logger.warn(behavior.tag, "onGattResult", "(McfGattServer) No matching device " + deviceId);
                                            continue;
                                        }
                                        Logger.log(behavior.tag, "onGattResult",
                                                "(McfGattServer) HANDOVER SUCCESS. deviceId = " + deviceId);
                                        // The handover fields from the result are written into the
                                        // device state before any caster callback is told.
                                        deviceState.setDeviceClass(result.handoverSid);
                                        deviceState.setConnectionType(result.connectionType);
                                        deviceState.setChannelNumber(result.challenge);
                                        deviceState.setDataCache(result.jsonSession);
                                        McfMainController mainController = coordinator.manager.listener.owner;
                                        // The bleSID used for fan-out is read back from the state
                                        // after setDeviceClass, not taken straight from the
                                        // result.
                                        int bleSid = deviceState.deviceClass;
                                        StringBuilder builder = new StringBuilder("(Caster) deviceId = ");
                                        builder.append(deviceState.deviceId);
                                        builder.append(", bleSID = 0x");
                                        BinaryUtil.appendHexAndText(bleSid, builder, ", ");
                                        Logger.info("McfMainController", "onHandoverRequestFromManager",
                                                builder.append(Logger.mask(deviceState.addressKey)).toString());
                                        ConnectionController casterCallbacks = mainController.casterCallbacks;
                                        // Each value that bitsOf yields for bleSid is offered,
                                        // with a CasterEventEmitter, to the caster callbacks
                                        // registered for it. Values that get false are OR-ed into
                                        // missing: if 0x1 and 0x4 both fail, missing becomes 0x5
                                        // and is logged once.
                                        int missing = 0;
                                        for (Integer bit : (ArrayList<Integer>) BitUtils.bitsOf(bleSid)) {
                                            int appType = bit;
                                            if (!casterCallbacks.forEachWithCode(appType, new CasterEventEmitter(deviceState, bleSid, appType, 0))) {
                                                missing |= appType;
                                            }
                                        }
                                        if (missing != 0) {
                                            Logger.debugLazy("CasterCallbackManager", "emitHandoverRequest", new LogMessageSupplier(missing, 1));
                                        }
                                        // handoverAddress records the device id of the latest
                                        // handover, and it is set even when some callbacks were
                                        // missing.
                                        behavior.handoverAddress = deviceState.deviceId;
                                        continue;
                                    }
                                    if (deviceState == null) {
                                        Logger.warn(behavior.tag, "onGattResult", "(McfGattServer) No matching device " + deviceId);
                                        continue;
                                    }
                                    // Type 1 refreshes mtu and session data on a known device. It
                                    // then follows the same store-and-notify path as type 0, but
                                    // skips the connection-limit check.
                                    deviceState.setMtu(result.transferSid);
                                    deviceState.setDataCache(result.jsonSession);
                                    deviceState.charCache = result.authSession;
                                    deviceState.auxCache = result.uwbSession;
                                    // The state is stored first, then the coordinator and then the
                                    // notifier are told, in that order.
                                    deviceTable.addOrReplace(deviceState);
                                    coordinator.onGattPacket(deviceState);
                                    notifier.notifyReceivedData(deviceState);
                                    // Registry listeners run only when some exist and the device
                                    // holds a DataBundle. Each listener gets a ResultConsumer
                                    // built with that bundle.
                                    ArrayList listeners = (ArrayList) registry.entries;
                                    if (listeners.isEmpty()) {
                                        continue;
                                    }
                                    DataBundle client = deviceState.dataCache;
                                    if (client == null) {
                                        continue;
                                    }
                                    listeners.forEach(new ResultConsumer(registry, client, deviceState, 1));
                                    continue;
                                }
                                // Type 0 builds a fresh state when none exists, so data from a
                                // device never seen before is still stored.
                                if (deviceState == null) {
                                    Logger.log(behavior.tag, "onGattResult",
                                            "Create new Device (May start advertise without receiving pilot)");
                                    deviceState = new BleDeviceState();
                                } else {
                                    Logger.log(behavior.tag, "onGattResult", "DATA EXCHANGE SUCCESS. deviceId = " + deviceId);
                                }
                                deviceState.setDeviceId(result.deviceId);
                                deviceState.setMtu(result.transferSid);
                                String address = result.remoteLabel;
                                // Each field is compared before it is replaced, and only a real
                                // change sets that field's own bit through markChanged, so
                                // repeated data leaves the change flags alone. equals is called on
                                // the stored value, so it must not be null.
                                if (!deviceState.addressKey.equals(address)) {
                                    deviceState.addressKey = address;
                                    deviceState.markChanged(16384);
                                }
                                String name = result.localLabel;
                                if (!deviceState.deviceName.equals(name)) {
                                    deviceState.deviceName = name;
                                    deviceState.markChanged(8192);
                                }
                                deviceState.setScanInterval(result.contactState);
                                // rssi is set to 2 here, and the disconnection scan below picks
                                // only devices whose rssi is 2.
                                deviceState.setRssi(2);
                                deviceState.setServiceBytes(result.contactKey);
                                deviceState.setConnected(result.verified);
                                deviceState.setConnectionType(result.connectionType);
                                deviceState.setFeatureBytes(result.pendingBytes);
                                int category = result.contactResult;
                                if (deviceState.deviceType != category) {
                                    deviceState.deviceType = category;
                                    deviceState.markChanged(4096);
                                }
                                String label = result.contactName;
                                if (!deviceState.alias.equals(label)) {
                                    deviceState.alias = label;
                                    deviceState.markChanged(512);
                                }
                                byte[] payloadBytes = result.contactId;
                                // Arrays.equals compares contents, so a new array with the same
                                // bytes, or two nulls, does not count as a change.
                                if (!Arrays.equals(payloadBytes, deviceState.nameBytes)) {
                                    deviceState.nameBytes = payloadBytes;
                                    deviceState.markChanged(1024);
                                }
                                deviceState.setDataCache(result.jsonSession);
                                deviceState.charCache = result.authSession;
                                deviceState.auxCache = result.uwbSession;
                                // The stored BluetoothDevice is kept when the result carries none.
                                BluetoothDevice resultDevice = result.bluetoothDevice;
                                if (resultDevice != null) {
                                    deviceState.setDevice(resultDevice);
                                }
                                deviceTable.addOrReplace(deviceState);
                                coordinator.onGattPacket(deviceState);
                                notifier.notifyReceivedData(deviceState);
                                ArrayList listeners = (ArrayList) registry.entries;
                                if (!listeners.isEmpty()) {
                                    DataBundle client = deviceState.dataCache;
                                    if (client != null) {
                                        listeners.forEach(new ResultConsumer(registry, client, deviceState, 1));
                                    }
                                }
                                // The connection limit is read from the adapter only while the
                                // cached value is 0, so a limit of 0 is queried again on every
                                // result.
                                int connectedCount = BluetoothUtil.getConnectedCount(BluetoothAdapter.getDefaultAdapter(), 1);
                                if (behavior.maxConnections == 0) {
                                    behavior.maxConnections = BluetoothUtil.getMaxConnections(BluetoothAdapter.getDefaultAdapter());
                                }
                                int maxConnections = behavior.maxConnections;
                                Logger.debugLazy(behavior.tag, "checkAndSendDisconnectionRequestDesired",
                                        new StatusLogText(connectedCount, maxConnections, 1));
                                // Below the limit, or while it reads 0, nothing more happens. At or
                                // over it, for example 7 connected with a limit of 7, every eligible
                                // device is asked to disconnect.
                                if (maxConnections == 0 || connectedCount < maxConnections) {
                                    continue;
                                }
                                Logger.warn(behavior.tag, "checkAndSendDisconnectionRequestDesired",
                                        "max connected #" + maxConnections + " was over");
                                // Ask every connected device that allows it to disconnect
                                for (BleDeviceState other : (Collection<BleDeviceState>) ((ConcurrentCache) deviceTable.devices).values()) {
                                    // Only connected devices with rssi 2 and a known
                                    // BluetoothDevice are asked to disconnect, and the device just
                                    // updated is included if it qualifies.
                                    if (other == null || other.rssi != 2 || !other.connected) {
                                        continue;
                                    }
                                    BluetoothDevice peer = other.device;
                                    if (peer == null) {
                                        continue;
                                    }
                                    Logger.log(behavior.tag, "checkAndSendDisconnectionRequestDesired", "Request to " + other.deviceId);
                                    BleServer bleServer = behavior.bleServer;
                                    // A request needs a profile for the peer, a running GATT
                                    // server that exposes the data exchange service and its read
                                    // characteristic, and a successful notify. Every failure path
                                    // falls through to the single "Fail to send" warning.
                                    if (bleServer.getProfile(peer) == null) {
                                        Logger.warn("McfBleServer", "sendDisconnectionRequest",
                                                "No matching profile of " + Logger.mask(peer.getAddress()));
                                    } else {
                                        LegacyBleManager wrapper = bleServer.gattServerHolder;
                                        BluetoothGattServer gattServer = (BluetoothGattServer) wrapper.gattServer;
                                        BluetoothGattCharacteristic characteristic = null;
                                        if (gattServer != null) {
                                            BluetoothGattService service = gattServer.getService(BlePacketBuilder.SERVICE_UUID);
                                            if (service != null) {
                                                characteristic = service.getCharacteristic(BlePacketBuilder.READ_UUID);
                                            }
                                        }
                                        if (characteristic == null) {
                                            Logger.warn("McfGattServer", "sendDisconnectionRequest",
                                                    "Fail to find Data exchange characteristic");
                                        } else if ((BluetoothGattServer) wrapper.gattServer != null) {
                                            // A fixed two-byte body is wrapped with the server's
                                            // allowed transfer SID and default public key before
                                            // being sent as a notification.
                                            byte[] bs = {5, 11};
                                            BleServer owner = (BleServer) wrapper.subscriber;
                                            // On success the loop moves to the next device and
                                            // skips the failure warning.
                                            if (wrapper.sendNotify(peer, characteristic, BlePacketBuilder.buildDataExchangeUuidPacket(bs, 6, owner.getAllowedTransferSid(), owner.defaultPublicKey), 1)) {
                                                Logger.debugLazy("McfGattServer", "sendNoResource", new DeviceLog(peer, 2));
                                                continue;
                                            }
                                            Logger.log("McfGattServer", "sendNoResource", "fail to send notify");
                                        }
                                    }
                                    Logger.warn(behavior.tag, "checkAndSendDisconnectionRequestDesired", "Fail to send " + other.deviceId);
                                }
                                continue;
                            }
                        default:
                            continue;
                    }
                }
                return;
            case 7:
                {
                    // When an advertise callback dies, its entry is removed first and then the
                    // manager's timeoutAction runs.
                    AdvertiseCallbackManager manager = (AdvertiseCallbackManager) target;
                    StringBuilder builder = new StringBuilder("bleSID=0x");
                    String s = BinaryUtil.appendHex(id, builder);
                    Logger.warn(manager.tag, "onCallbackDied", s);
                    manager.removeEntry((AdvertiseEntry) payload);
                    manager.timeoutAction.run();
                    return;
                }
            case 8:
                {
                    // Deaths of BA advertise and BA scan callbacks only remove the entry; no
                    // follow-up action runs.
                    BaAdvertiseManager manager = (BaAdvertiseManager) target;
                    Logger.warn("BAAdvCallbackManager", "onCallbackDied", "id=" + id);
                    manager.removeEntry((BaAdvertiseEntry) payload);
                    return;
                }
            case 9:
                {
                    BaScanManager manager = (BaScanManager) target;
                    String s = "id=" + id;
                    Logger.warn(manager.tag, "onCallbackDied", s);
                    manager.removeEntry((BaScanEntry) payload);
                    return;
                }
            case 10:
                {
                    // Kind 10 and the default both unregister from FilteredScanManager and then
                    // run its timeoutCallback. Kind 10 passes a BaScanEntry and logs an error; the
                    // default passes a DiscoveryCallback and logs a warning with the id in hex.
                    FilteredScanManager manager = (FilteredScanManager) target;
                    String s = "id : " + id;
                    Logger.error(manager.tag, "onCallbackDied", s);
                    manager.unregister((BaScanEntry) payload);
                    manager.timeoutCallback.run();
                    return;
                }
            default:
                {
                    FilteredScanManager manager = (FilteredScanManager) target;
                    StringBuilder builder = new StringBuilder("bleSID=0x");
                    String s = BinaryUtil.appendHex(id, builder);
                    Logger.warn(manager.tag, "onCallbackDied", s);
                    manager.unregister((DiscoveryCallback) payload);
                    manager.timeoutCallback.run();
                    return;
                }
        }
    }
}
