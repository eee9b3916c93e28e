/*
 * Runs the subscriber side of BLE discovery. It scans with filters chosen by handover mode,
 * advertises a pilot that carries the combined service ids and a random nonce, and tracks
 * discovered devices in a device table. The constructor wires one client state, table and keep
 * list into a SubscriberManager and two MessagingSubscriber clients, passing helper objects that
 * are built with a reference to this instance. start and stop bracket scanning, while pause and
 * drain bracket pilot advertising. Keep requests register apps against devices, and the handover
 * methods set, use and clear the handover target and blocked address.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.ble.advertise.McfBleAdvertiser;
import app.bluetooth.Advertising;
import app.ble.gatt.ClientManager;
import scan.FilteredScanPolicy;
import app.ble.BleHelpers;
import app.ble.MessagingSubscriber;
import app.ble.SubscriberListener;
import app.ble.TaskRunner;
import ble.device.BleDeviceState;
import ble.device.MessageLogText;
import app.ble.handshake.BleServer;
import app.ble.handshake.ExchangeHandler;
import app.ble.handshake.StateHolder;
import app.handover.HandoverMachine;
import alarm.DataBundle;
import app.callback.CasterCallback;
import app.callback.ClientCallbackManager;
import logging.Logger;
import app.ble2.McfBleProfile;
import app.ble2.ParserState;
import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.FilteredScanManager;
import app.scan.ManufacturerScanStarter;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import app.util.BinaryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public final class SubscriberBleBehavior implements ScanLifecycle {
    public final Context context;
    public final SubscriberListener listener;
    public String logTag;
    public final BleDbManager deviceTable;
    /**
     * Starts empty and is replaced by three random bytes in refreshNonce, which also copies it
     * into the client state.
     */
    public byte[] nonce;
    public byte advertiseFlags;
    /**
     * When true, start uses the primary scan filters instead of the secondary ones.
     */
    public boolean handoverMode;
    /**
     * Non-null while a handover target is set; startHandover(null) clears it.
     */
    public String handoverDeviceId;
    /**
     * Address whose connection events are ignored during a handover; it is reset to null whenever
     * a target is set or cleared.
     */
    public String handoverBlockedAddress;
    public final ClientCallbackManager keepDeviceList;
    /**
     * Holds the filters of the last start; computeGattRequiredServices reads it, so it reflects
     * the mode in force at that start.
     */
    public FilteredScanPolicy bleState;
    public final ManufacturerScanStarter subscriberAdvertiser;
    public final McfBleAdvertiser pilotAdvertiser;
    public final McfBleAdvertiser handoverAdvertiser;
    public final BleServer bleAdapter;
    public final AdvertiseCallbackManager serviceInfo;
    public final FilteredScanManager bleConfig;
    public final SubscriberManager connectionManager;
    public final MessagingSubscriber primaryGattClient;
    public final MessagingSubscriber secondaryGattClient;
    public final TargetHolder scanCallback;
    public final SocketConnectionListener handoverCallback;

    public SubscriberBleBehavior(Context context, SubscriberListener listener, AdvertiseCallbackManager serviceInfo, FilteredScanManager bleConfig) {
        BleServer shared;
        this.logTag = "McfSubscriberBleBehavior";
        this.deviceTable = new BleDbManager("McfSubscriber");
        this.nonce = new byte[0];
        this.advertiseFlags = (byte) 1;
        this.keepDeviceList = new ClientCallbackManager(new ValueConsumer(this, 2));
        this.bleState = new FilteredScanPolicy();
        this.scanCallback = new TargetHolder(this, 1);
        this.handoverCallback = new SocketConnectionListener(this, 1);
        this.context = context;
        this.listener = listener;
        this.subscriberAdvertiser = new ManufacturerScanStarter(new ScanResultHandler(this), "Subscriber");
        this.subscriberAdvertiser.filter = new ScanResultHandler(this);
        this.pilotAdvertiser = new McfBleAdvertiser(new AdvertisingSetListener(1, this), "Pilot");
        this.handoverAdvertiser = new McfBleAdvertiser(new AdvertisingCallback(), "Handover");
        // The shared server is read under the BleServer class lock, which orders the read with any
        // code that updates it under the same lock.
        synchronized (BleServer.class) {
            shared = StateHolder.sharedState;
        }
        this.bleAdapter = shared;
        this.serviceInfo = serviceInfo;
        this.bleConfig = bleConfig;
        // ClientManager receives the nonce array as it stands at construction, which is empty;
        // refreshNonce later sets its localId directly.
        ClientManager clientState = new ClientManager(context, this.nonce, this.deviceTable);
        this.connectionManager = new SubscriberManager(clientState, listener, this.keepDeviceList,
                new TaskRunner(3, this),
                new ValueSupplier(this, 0), new ValueSupplier(this, 1),
                new ValueConsumer(this, 0), new CallbackFunction(1, this),
                this.deviceTable, new ValueConsumer(this, 1));
        // Both clients share the client state, table and consumers and differ only in the last
        // argument, 2 versus 1.
        this.primaryGattClient = new MessagingSubscriber(clientState, this.deviceTable,
                new ClientConnectionConsumer(this, 1),
                new ClientConnectionConsumer(this, 0),
                2);
        this.secondaryGattClient = new MessagingSubscriber(clientState, this.deviceTable,
                new ClientConnectionConsumer(this, 1),
                new ClientConnectionConsumer(this, 0),
                1);
    }

    /**
     * Copies parsed advertisement fields into the device state. The handle is 0 unless the parsed
     * data has its flag set, and markChanged uses the same value that start uses when it clears
     * scanRecord.
     */
    public static void applyScanResult(BleDeviceState dst, ScanResult result, ParserState src) {
        dst.bondState = src.counter;
        dst.setSequenceNumber(src.statusByte);
        result.isConnectable();
        dst.setHandle(src.hasFlag ? src.messageType : 0);
        dst.scanRecord = src.primaryCodec;
        dst.markChanged(262144);
    }

    @Override
    public final void start() {
        this.bleState = this.handoverMode ? (FilteredScanPolicy) this.bleConfig.primaryFilters : (FilteredScanPolicy) this.bleConfig.secondaryFilters;
        // Scanning is skipped entirely when the chosen byteOnly is 0, although the filters are
        // still stored in bleState.
        if (this.bleState.byteOnly == 0) {
            return;
        }
        BleDbManager manager = this.deviceTable;
        for (BleDeviceState device : (Collection<BleDeviceState>) ((ConcurrentCache) manager.devices).values()) {
            if (device == null) {
                continue;
            } else {
                // Each cached scan record is dropped and marked changed before the new scan
                // starts.
                if (device.scanRecord != null) {
                    device.scanRecord = null;
                    device.markChanged(262144);
                }
                // The data-received sequence number is reset only on devices that are connected or
                // have scanInterval 2, and only when it is non-zero; each such device is written
                // back through addOrReplace.
                if ((!device.connected && device.scanInterval != 2) || device.dataReceivedSequenceNumber == 0) {
                    continue;
                }
                device.setDataReceivedSequenceNumber((byte) 0);
                manager.addOrReplace(device);
            }
        }
        // The policy text is built only when logging is enabled.
        String stateText = Logger.logEnabled ? this.bleState.toString() : "";
        FilteredScanPolicy state = this.bleState;
        this.subscriberAdvertiser.startScan(state.byteOnly, this.subscriberAdvertiser.createSettings(state.interval, state.window).build(), stateText);
    }

    @Override
    public final void pause() {
        AdvertiseCallbackManager info = this.serviceInfo;
        int combinedBleSID = info.combinedFlags | info.combinedRspFlags;
        Logger.info(this.logTag, "startAdvertising", "Start! combined bleSID = 0x" + Integer.toHexString(combinedBleSID));
        // Pilot advertising needs at least one registered service id; with none, the method
        // returns before touching the table.
        if ((info.combinedFlags | info.combinedRspFlags) == 0) {
            Logger.debug(this.logTag, "startAdvertising", "Skip! no registered service");
            return;
        }
        BleDbManager manager = this.deviceTable;
        // Loops over an unmodifiable view of the keys while removing entries. Ids whose lookup
        // returns null are dropped, and every device not marked connected is disconnected and
        // removed, so only connected devices remain.
        for (String deviceId : Collections.unmodifiableSet((Set<String>) ((ConcurrentCache) manager.devices).keySet())) {
            BleDeviceState device = manager.getByDeviceId(deviceId);
            if (device == null) {
                manager.removeByDeviceId(deviceId);
            } else if (!device.connected) {
                Logger.debugLazy(this.logTag, "cleanTableForAdvertise", new DisconnectMessageSupplier(device, 0));
                disconnectDevice(device);
                manager.removeByDeviceId(deviceId);
            }
        }
        Logger.debugLazy(this.logTag, "startPilotAdvertiser", new MessageLogText(combinedBleSID, 1, this));
        // Advertises the combined ids with the current nonce and flags, together with the response
        // callbacks from the service info.
        this.pilotAdvertiser.startAdvertiser(combinedBleSID, this.nonce, this.advertiseFlags, (byte) 0, info.rspCallbacks, null, false);
    }

    @Override
    public final void drain() {
        this.pilotAdvertiser.stopAdvertising();
    }

    @Override
    public final void stop() {
        this.subscriberAdvertiser.stopScan2();
    }

    /**
     * Empties each device's service id list in place, without unregistering keep callbacks or
     * disconnecting anything.
     */
    public final void clearKeepRequests() {
        for (BleDeviceState device : (Collection<BleDeviceState>) ((ConcurrentCache) this.deviceTable.devices).values()) {
            ArrayList list = device.serviceIds;
            if (list != null) {
                list.clear();
            }
        }
    }

    public final void disconnectDevice(BleDeviceState state) {
        this.connectionManager.disconnect(state);
    }

    /**
     * Disconnects every device except the handover target and those that some app keeps. The
     * warning for the handover id is only logged; the actual skip happens in the loop.
     */
    public final void disconnectAllGatt() {
        Logger.warn(this.logTag, "disconnectAllGatt", "");
        if (hasHandoverTarget()) {
            Logger.warn(this.logTag, "disconnectAllGatt", "skip handover deviceId(" + this.handoverDeviceId + ")");
        }
        for (BleDeviceState device : (Collection<BleDeviceState>) ((ConcurrentCache) this.deviceTable.devices).values()) {
            if (device != null) {
                if (!device.deviceId.equals(this.handoverDeviceId) && !device.hasServiceIds()) {
                    disconnectDevice(device);
                }
            }
        }
    }

    public final int computeGattRequiredServices(BleDeviceState state) {
        FilteredScanPolicy config = this.bleState;
        // Keeps the bits the scan asks for in byteOnly, minus those in filter, that the device
        // offers in handle. For example, byteOnly 0x6, filter 0x2 and handle 0x7 give ~0x2 & 0x6 &
        // 0x7 = 0x4; a result of 0 means no GATT is needed and is logged.
        int result = (~config.filter) & config.byteOnly & state.handle;
        if (result == 0) {
            String logMessage = this.logTag;
            StringBuilder builder = new StringBuilder("GATT is not required. Remote 0x");
            BleHelpers.appendHexAndText(state.handle, builder, " does not provide 0x");
            BleHelpers.appendHexAndText(this.bleState.byteOnly, builder, " (exclude 0x");
            Logger.info(logMessage, "getGattRequiredServices", builder.append(Integer.toHexString(this.bleState.filter)).append(")").toString());
        }
        return result;
    }

    /**
     * Passes a GATT connection to the handover machine only when a target is set, the address is
     * not blocked, and the address is either unknown or belongs to the target device.
     */
    public final void handleRecoveryHandoverConnected(BluetoothDevice device) {
        if (!hasHandoverTarget()) {
            Logger.debug(this.logTag, "handleRecoveryHandoverConnected", "Ignore - there is no target bluetoothDevice for handover");
            return;
        }
        String blocked = this.handoverBlockedAddress;
        if (blocked != null && blocked.equals(device.getAddress())) {
            Logger.trace(this.logTag, "handleRecoveryHandoverConnected", "Ignore - handoverBlockedAddress : " + Logger.maskAddress(blocked));
            return;
        }
        String address = device.getAddress();
        BleDeviceState state = this.deviceTable.findLatestByKey(address);
        if (state != null && !state.deviceId.equals(this.handoverDeviceId)) {
            Logger.debug(this.logTag, "handleRecoveryHandoverConnected", "Ignore - if target bluetoothDevice id is not matched");
            return;
        }
        // An address not found in the table is still passed on, with only an info log.
        if (state == null) {
            Logger.info(this.logTag, "handleRecoveryHandoverConnected", "No matched address = " + Logger.maskAddress(device.getAddress()) + " (Address may be changed)");
        }
        HandoverMachine handoverManager = this.listener.manager.handoverManager;
        synchronized (handoverManager) {
            handoverManager.currentState.onGattConnected(device, 0);
        }
    }

    public final boolean hasHandoverTarget() {
        return this.handoverDeviceId != null;
    }

    /**
     * callback.enabled chooses between keep and release, and callback.code is the service id that
     * identifies the app.
     */
    public final void keepDiscoveredDevice(CasterCallback callback) {
        String address = callback.name;
        BleDbManager manager = this.deviceTable;
        BleDeviceState state2 = manager.findLatestByAddress(address);
        if (state2 == null) {
            Logger.trace(this.logTag, "keepDiscoveredDevice", "No matching device");
            return;
        }
        boolean keep = callback.enabled;
        ClientCallbackManager keepList = this.keepDeviceList;
        int serviceId = callback.code;

        if (keep) {
            // A device that is already kept gains this service id and returns without registering
            // the callback.
            if (state2.hasServiceIds()) {
                Logger.info(this.logTag, "keepDiscoveredDevice", "Already kept device");
                state2.addServiceId(serviceId);
                return;
            }
            int count = 0;
            for (BleDeviceState state3 : (Collection<BleDeviceState>) ((ConcurrentCache) manager.devices).values()) {
                if (state3.hasServiceIds()) {
                    count++;
                }
            }
            // At most seven devices can be kept at once; once seven devices hold service ids, any
            // further keep request is rejected.
            if (count >= 7) {
                Logger.error(this.logTag, "keepDiscoveredDevice", "Fail to keep. reached to maximum = 7");
                return;
            }
            state2.addServiceId(serviceId);
            if (state2.rssi == 2) {
                ExchangeHandler exchangeHandler = this.connectionManager.connectionPool.getClient(state2);
                if (exchangeHandler == null) {
                    Logger.error("McfClientManager", "requestConnectionPriorityLowPower", "No matching client");
                } else {
                    exchangeHandler.isConnected();
                }
            }
            keepList.register(callback);
        } else {
            // Release removes the service id by value, using the boxed Integer rather than an
            // index, then unregisters the callback and disconnects the device once no app keeps
            // it.
            ArrayList serviceIds = state2.serviceIds;
            if (serviceIds != null) {
                serviceIds.remove(Integer.valueOf(serviceId));
            }
            keepList.unregister(callback);
            if (!state2.hasServiceIds()) {
                Logger.debug(this.logTag, "keepDiscoveredDevice", "No more apps want to keep it. disconnect");
                disconnectDevice(state2);
            } else {
                Logger.debug(this.logTag, "keepDiscoveredDevice", "There are other apps want to keep it");
            }
        }
    }

    /**
     * Setting a new target, or null to clear it, always resets the blocked address as well.
     */
    public final void startHandover(String targetDeviceId) {
        Logger.debugLazy(this.logTag, "setHandoverDid", new LazyLogMessage(1, this, targetDeviceId, false));
        this.handoverDeviceId = targetDeviceId;
        this.handoverBlockedAddress = null;
    }

    public final void startHandoverWithAlreadyConnected(BleDeviceState state) {
        boolean result;
        SubscriberManager subscriber = this.connectionManager;
        ValueSupplier connectionRegistry = subscriber.uwbRegistry;
        // handoverDeviceId must be non-null here because equals is called on it. If the connected
        // device reports a different id, the target id is updated to that id before sending.
        if (!connectionRegistry.owner.handoverDeviceId.equals(state.deviceId)) {
            Logger.info("McfSubscriberClient", "startHandoverWithAlreadyConnected", "DeviceId Changed : " + connectionRegistry.owner.handoverDeviceId + " -> " + state.deviceId);
            String deviceId = state.deviceId;
            ValueConsumer bondManager = subscriber.bondManager;
            bondManager.owner.handoverDeviceId = deviceId;
        }
        DataBundle knownServices = state.extraCache;
        ExchangeHandler exchangeHandler = subscriber.connectionPool.getClient(state);
        if (exchangeHandler == null) {
            Logger.error("McfClientManager", "sendHandoverData", "No matching client");
            result = false;
        } else {
            // The client's profile takes the state's connection type and channel before the
            // handover data is sent; a missing client or a failed send disconnects the device.
            McfBleProfile profile = exchangeHandler.state;
            profile.connectionType = state.connectionType;
            profile.challenge = state.channelNumber;
            result = exchangeHandler.onSingleData(profile, state.deviceClass, knownServices);
        }
        if (result) {
            Logger.info("McfSubscriberClient", "startHandoverWithAlreadyConnected", "ok to send (0x" + Integer.toHexString(state.deviceClass) + ")");
        } else {
            Logger.warn("McfSubscriberClient", "startHandoverWithAlreadyConnected", "Fail to send");
            subscriber.disconnect(state);
        }
    }

    /**
     * The target's sequence number is zeroed and the target is disconnected while its id is still
     * known. Only after that are the target and blocked address cleared and handover advertising
     * stopped.
     */
    public final void stopHandover() {
        Logger.debug(this.logTag, "stopHandover", "");
        if (hasHandoverTarget()) {
            BleDeviceState state = this.deviceTable.getByDeviceId(this.handoverDeviceId);
            if (state != null) {
                state.setSequenceNumber((byte) 0);
                this.connectionManager.disconnect(state);
            }
        }
        startHandover(null);
        stopHandoverAdvertising();
    }

    public final void stopHandoverAdvertising() {
        Logger.debug(this.logTag, "stopHandoverAdvertising", "");
        // Closes the server tied to handoverCallback before stopping the handover advertiser.
        Advertising.advertiser.closeServer(this.handoverCallback);
        this.handoverAdvertiser.stopAdvertising();
    }

    /**
     * Replaces the nonce with three random bytes, pushes them to the client state, and rebuilds
     * the log tag from their hex text.
     */
    public final void refreshNonce() {
        this.nonce = BinaryUtil.randomBytes(3);

        ClientManager clientState = this.connectionManager.connectionPool;
        clientState.localId = this.nonce;

        String hexResult = BinaryUtil.bytesToHex(clientState.localId);
        StringBuilder builder = new StringBuilder("McfSubscriberBleBehavior(");
        // For example, hex text "a1b2c3" keeps "c3" when the build is not debuggable, while text
        // of five characters or fewer leaves an empty suffix.
        if (!Logger.debuggable) {
            // only a short part of the nonce goes into the log tag
            hexResult = hexResult.length() > 5 ? hexResult.substring(4, 6) : "";
        }
        this.logTag = androidx.fragment.app.k_2.a(builder, hexResult, ")");
    }
}
