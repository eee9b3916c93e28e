/*
 * Drives the caster side of the BLE link: scanning through a ManufacturerScanStarter, advertising
 * through a McfBleAdvertiser, running the shared BleServer GATT server and tracking a Bluetooth
 * handover with an alarm-based timeout. start() begins scanning with one of two filter sets and
 * stop() ends it. pause() prunes the device table, builds the nonce tables and starts advertising
 * plus the GATT server, and drain() stops advertising. start(), pause() and drain() record the
 * BleSID in use on the singleton server (transferSid for scanning, transferSidExt for
 * advertising). The handover fields are shared by onDeviceDisconnected, startHandoverTimer and
 * stopHandover, and must stay consistent across those three.
 */
package app.bluetooth.subscriber;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import app.ble.BleHelpers;
import app.ble.CasterActionConsumer;
import app.ble.CasterConnectionListener;
import app.ble.BleSidLogSupplier;
import app.ble.ScanResultHandler;
import app.ble.UwbOobGattCasterImpl;
import app.ble.advertise.McfBleAdvertiser;
import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.FilteredScanManager;
import app.ble.gatt.EmojiRepo;
import app.ble.handshake.BleServer;
import app.ble.handshake.ConnectStateLog;
import app.ble.handshake.StateHolder;
import app.ble2.ParserState;
import app.bluetooth.Advertising;
import app.scan.ManufacturerScanStarter;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import alarm.AlarmListener;
import alarm.DataBundle;
import bitmask.BitUtils;
import ble.core.BleMessage;
import ble.device.BleDeviceState;
import contacts.ContactHelper;
import contacts.ContactHelperHolder;
import logging.Logger;
import scan.FilteredScanPolicy;
import app.util.BinaryUtil;
import app.util.ExecutorUtil;

/**
 * Caster side BLE behavior: scanning, advertising, the GATT server and handover handling.
 */
public final class CasterBleBehavior implements ScanLifecycle {
    /**
     * Log tag for this behavior's own messages; the server-side messages below use the fixed
     * "McfBleServer" tag instead.
     */
    public String tag = "McfCasterBleBehavior";

    /**
     * Used for the alarm service lookup, and handed to bleServer.start() when the GATT server
     * first starts.
     */
    public final Context context;

    // AlarmManager
    public final AlarmManager alarmManager;

    // internal resources
    public final BleServer bleServer;
    /**
     * Built around a ScanResultHandler bound to this behavior and given a DeprecatedHandler
     * filter; start() and stop() drive it.
     */
    public final ManufacturerScanStarter scanner;
    /**
     * Reports its events to an AdvertisingSetListener bound to this behavior; pause() starts it
     * and drain() stops it.
     */
    public final McfBleAdvertiser advertiser;
    /**
     * Shared with eventDispatcher. pause() prunes it, and the connection callbacks look devices up
     * in it by Bluetooth address.
     */
    public final BleDbManager deviceTable = new BleDbManager("McfCaster");

    public final UwbOobGattCasterImpl retryQueue = new UwbOobGattCasterImpl(8);

    /**
     * Chooses the scan filter set in start(): true selects advertisingConfig.primaryFilters, false
     * selects secondaryFilters.
     */
    public boolean useAltSid;
    public final ContactHelper serverConfig = ContactHelperHolder.INSTANCE;
    /**
     * Subscription store built over bleServer and deviceTable; onDeviceDisconnected drops a
     * departing device's subscriptions from it.
     */
    public final EmojiRepo eventDispatcher;

    /**
     * Holds the two scan filter sets that start() chooses between.
     */
    public final FilteredScanManager advertisingConfig;
    /**
     * Registered services. Their combined flags give the advertised BleSID, and their callback
     * tables feed the nonce tables built in pause().
     */
    public final AdvertiseCallbackManager serviceRegistry;

    /**
     * Its manager's listener receives the handover result reported by onDeviceDisconnected.
     */
    public final CasterConnectionListener servicesHolder;

    // Callback registered with the shared advertiser
    public final SocketConnectionListener advertisingCallback;

    // Gatt callback
    public final TargetHolder gattCallback;
    /**
     * Passed to startAdvertiser in pause(). localNonce starts at 1, and generateNonce() replaces
     * it with a different nonzero byte.
     */
    public byte[] localKey;
    public byte localNonce = 1;

    /**
     * Lets startGattServer() start the server only once; this class never clears it.
     */
    public boolean gattStarted = false;

    /** Set once the caster is stopped; the adapter's connection limit, read when first needed. */
    public int bleState;
    public int maxConnections;
    /** While set, GATT server connection events are left to the CoC link. */
    public boolean usingCoc;

    public final GattEventHandler disconnectTask;

    public final SparseIntArray requestCounters = new SparseIntArray();

    /**
     * Wires the helper callbacks to this instance, then points the singleton server's authFunction
     * and profileCallback at them. eventDispatcher is built only after bleServer is assigned,
     * because it wraps bleServer together with the field-initialised deviceTable.
     */
    public CasterBleBehavior(Context context,
                             CasterConnectionListener serviceHandler,
                             AdvertiseCallbackManager serviceRegistry,
                             FilteredScanManager advertisingConfig) {
        // BleServer is a process-wide singleton, so the authFunction and profileCallback assigned
        // below replace whatever another behavior installed on it.
        BleServer server;
        synchronized (BleServer.class) {
            server = StateHolder.sharedState;
        }
        this.bleServer = server;
        this.disconnectTask = new GattEventHandler(0, this);

        AdvertisingSetListener advertisingSetCallback = new AdvertisingSetListener(0, this);
        gattCallback = new TargetHolder(this, 0);
        advertisingCallback = new SocketConnectionListener(this, 0);
        BleMessage authFn = new BleMessage(this);

        this.context = context;

        this.servicesHolder = serviceHandler;

        // Needed by startHandoverTimer() to schedule the handover timeout and by stopHandover() to
        // cancel it.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // ScanManager
        ScanResultHandler scanResultHandler = new ScanResultHandler(this);
        scanner = new ManufacturerScanStarter(scanResultHandler, "Caster");
        scanner.filter = new DeprecatedHandler();

        // AdvertiseManager
        advertiser = new McfBleAdvertiser(advertisingSetCallback, "Caster");
        CallbackFunction gattServerCallback = new CallbackFunction(0, this);
        // BleServer configuration (for GATT)
        // Note: BleServer is singleton.
        bleServer.authFunction = authFn;
        bleServer.profileCallback = gattServerCallback;

        this.eventDispatcher = new EmojiRepo(bleServer, deviceTable);

        this.serviceRegistry = serviceRegistry;
        this.advertisingConfig = advertisingConfig;
    }

    /**
     * Marks the latest table entry for the connecting address with setRssi(2); an unknown address
     * is only logged. onDeviceDisconnected sets the value back to 0, and pause() keeps any device
     * whose rssi is nonzero.
     */
    public static void onDeviceConnected(CasterBleBehavior behavior, BluetoothDevice device) {
        String address = device.getAddress();
        BleDeviceState deviceState = behavior.deviceTable.findLatestByKey(address);
        if (deviceState != null) {
            Logger.info(behavior.tag, "setConnected", deviceState.deviceId + " ("
                    + Logger.maskAddress(device.getAddress()) + "), CONNECTED");
            deviceState.setRssi(2);

        } else {
            Logger.info(behavior.tag, "setConnected", "peer = "
                    + Logger.maskAddress(device.getAddress()) + ", CONNECTED");
        }
    }

    /**
     * Resets the device's rssi marker and drops its subscriptions. If a handover is pending for
     * this device id, it also reports result 2 to the listener and ends the handover.
     */
    public static void onDeviceDisconnected(CasterBleBehavior behavior, BluetoothDevice device) {
        String address = device.getAddress();
        BleDeviceState deviceState = behavior.deviceTable.findLatestByKey(address);
        if (deviceState != null) {
            Logger.info(behavior.tag, "setDisconnected", deviceState.deviceId + " ("
                    + Logger.maskAddress(device.getAddress()) + "), DISCONNECTED");
            // With rssi at 0, pause() will prune this entry unless it is connected or carries more
            // than one feature byte.
            deviceState.setRssi(0);
            // Drop the subscriptions of the disconnected device
            EmojiRepo repo = behavior.eventDispatcher;
            ArrayMap subscriptions = (ArrayMap) repo.codepoints;
            ArraySet subscribed = (ArraySet) subscriptions.get(deviceState);
            // The consumer runs over every repo entry while the subscription set is still mapped,
            // and only then is the mapping removed. A device without subscriptions skips both
            // steps.
            if (subscribed != null) {
                ((ArrayList) repo.entries).forEach(new CasterActionConsumer(subscribed, deviceState, 4));
                subscriptions.remove(deviceState);
            }
        } else {
            Logger.info(behavior.tag, "setDisconnected", "peer = "
                    + Logger.maskAddress(device.getAddress()) + ", DISCONNECTED");
        }

        // A pending handover ends only when the departing device's id equals handoverAddress. A
        // disconnect from another peer or from an unknown address leaves handoverAddress set and
        // logs a warning.
        String handoverAddress = behavior.handoverAddress;
        if (handoverAddress != null) {
            if (deviceState != null && deviceState.deviceId.equals(handoverAddress)) {
                behavior.servicesHolder.manager.listener.onHandoverResult(deviceState, 2);
                behavior.handoverAddress = null;
                // false closes the GattServer socket at once, but only if handoverActive is still
                // set.
                behavior.stopHandover(false);
                return;
            } else {
                Logger.warn(behavior.tag, "setDisconnected", "(GattServer) Unknown device");
            }
        }
    }

    /**
     * Copies the advertisement into the device state. The handle is the parsed message type when
     * the hasFlag is set and 0 otherwise. It then marks the change with markChanged and clears the
     * data, charCache and auxCache values.
     */
    public static void applyScanResult(BleDeviceState deviceState, ScanResult result, ParserState parsed) {
        deviceState.setSequenceNumber(parsed.statusByte);
        result.isConnectable();
        deviceState.setHandle(parsed.hasFlag ? parsed.messageType : 0);
        deviceState.scanRecord = parsed.primaryCodec;
        deviceState.markChanged(262144);
        deviceState.setDataCache(null);
        deviceState.charCache = null;
        deviceState.auxCache = null;
    }

    public final void generateNonce() {
        byte newNonce;
        // Draws random bytes until one is neither zero nor the current nonce, so each call changes
        // the nonce. Example: with localNonce 1, draws of 1 and then 0 are rejected and a later
        // draw of 0x3C is kept.
        for (newNonce = BinaryUtil.randomBytes(1)[0]; newNonce == localNonce || newNonce == 0; newNonce = BinaryUtil.randomBytes(1)[0]) ;
        localNonce = newNonce;
    }

    /**
     * Starts scanning with the filter settings selected by useAltSid.
     */
    @Override
    public final void start() {
        FilteredScanPolicy settings;
        if (useAltSid) {
            settings = (FilteredScanPolicy) advertisingConfig.primaryFilters;
        } else {
            settings = (FilteredScanPolicy) advertisingConfig.secondaryFilters;
        }

        int bleSid = settings.byteOnly;
        String bleSidStr;
        // transferSid is stored and logged only on change. This happens before the zero check, so
        // a zero BleSID is still recorded on the server.
        if (bleServer.transferSid != bleSid) {
            bleServer.transferSid = bleSid;
            Logger.debug("McfBleServer", "setScanningBleSID", new ConnectStateLog(bleServer, bleSid, 0));
        }

        // With a zero BleSID no scan is started, and a scan that is already running is not stopped
        // here.
        if (bleSid == 0) return;
        // The description is built only when logging is enabled; otherwise the scanner receives an
        // empty string.
        bleSidStr = Logger.logEnabled ? settings.toString() : "";

        int scanInterval = settings.interval;
        int scanWindow = settings.window;
        // Interval and window come from the same filter set that supplied the BleSID.
        scanner.startScan(bleSid, scanner.createSettings(scanInterval, scanWindow).build(), bleSidStr);
    }

    @Override
    public final void drain() {
        // Stops advertising, then resets the server's advertising BleSID to 0, logging only if it
        // was nonzero.
        advertiser.stopAdvertising();
        if (bleServer.transferSidExt != 0) {
            bleServer.transferSidExt = 0;
            Logger.debug("McfBleServer", "setAdvertisingBleSID", new ConnectStateLog(bleServer, 0, 2));
        }
    }

    @Override
    public final void stop() {
        // Only scanning stops; advertising, transferSid and the GATT server are left as they are.
        scanner.stopScan2();
    }

    /**
     * Synchronizes the advertising state to the registered services.
     */
    @Override
    public final void pause() {
        // The advertised BleSID is the union of all registered service flags and response flags,
        // e.g. 0x01 | 0x04 gives 0x05; with none registered nothing is advertised.
        int bleSid = serviceRegistry.combinedFlags | serviceRegistry.combinedRspFlags;
        if (bleSid == 0) {
            Logger.verbose(tag, "startAdvertising", "Skip! no registered service");
            return;
        }

        // Collect the feature ids of all advertising callbacks
        int featureIds = 0;
        // This table is later handed to bleServer as contactDataMap.
        DataBundle fullNonceTable = serviceRegistry.advCallbacks;
        SparseArray callbacks = fullNonceTable.entries;
        // featureIds is the OR of every key in advCallbacks; for example keys 0x04 and 0x10 give
        // 0x14.
        for (int index = 0; index < callbacks.size(); index++) {
            featureIds |= callbacks.keyAt(index);
        }

        // The requested BleSID affected to connectable
        boolean requestConnectable = (featureIds & bleSid) != 0;
        // Advertising is connectable when a callback key shares a bit with bleSid (0x14 & 0x05 =
        // 0x04, so true) or when BitUtils.isEnabled accepts bleSid.
        if (BitUtils.isEnabled(bleSid)) {
            requestConnectable = true;
        }

        Logger.info(tag, "startAdvertising", "bleSID = 0x" + Integer.toHexString(bleSid) + ", connectable = " + requestConnectable);

        /* Clean management table */
        for (String address : Collections.unmodifiableSet((Set<String>) ((ConcurrentCache) deviceTable.devices).keySet())) {
            // The loop walks an unmodifiable wrapper of the device map's key set while removing
            // through deviceTable. A key whose lookup returns null is dropped right away.
            BleDeviceState deviceState = deviceTable.getByDeviceId(address);
            if (deviceState == null) {
                Logger.info(tag, "cleanManagementTable", "remove missing link " + address);
                deviceTable.removeByDeviceId(address);
                continue;
            }

            // keep devices that are connected, have an rssi or carry feature bytes
            if (!deviceState.connected && deviceState.rssi == 0 && deviceState.featureBytes.length <= 1) {
                // Example of a device that gets dropped: one reset to rssi 0 by
                // onDeviceDisconnected, not connected, and holding a single feature byte, since a
                // length of 0 or 1 counts as empty.
                Logger.info(tag, "cleanManagementTable", "remove " + address);
                deviceTable.removeByDeviceId(address);
            }
        }

        // Registers advertisingCallback with the shared advertiser before this behavior's own
        // advertiser is started.
        Advertising.advertiser.openServer(1, advertisingCallback);

        // Nonces of the known devices to keep
        DataBundle keepTargetNonceTable = new DataBundle(0, 4);
        // Only entries whose code shares a bit with the current combined flags contribute. The
        // request address is resolved to the latest table entry, passed through DeviceFilter(0),
        // and added to the keep table by the consumer.
        for (int index = 0; index < serviceRegistry.size(); index++) {
            AdvertiseEntry entry = (AdvertiseEntry) serviceRegistry.getEntryAt(index);
            if (entry != null && ((serviceRegistry.combinedFlags | serviceRegistry.combinedRspFlags) & entry.code) != 0) {
                Optional.ofNullable(deviceTable.findLatestByAddress(entry.request.deviceAddress))
                        .filter(new DeviceFilter(0))
                        .ifPresent(new CasterActionConsumer(keepTargetNonceTable, entry, 2));
            }
        }

        // Advertises with the current key and nonce, the response callbacks, the keep table and
        // the connectable flag computed above.
        advertiser.startAdvertiser(bleSid, localKey, localNonce, (byte) 1,
                serviceRegistry.rspCallbacks, keepTargetNonceTable, requestConnectable);

        // The GATT server comes up with the first advertising run and stays up on later calls
        // because of the gattStarted guard.
        startGattServer();

        // Both tables go to the server after advertising starts: contactDataMap holds every
        // advertising callback and tokenDataMap only the kept targets.
        bleServer.contactDataMap = fullNonceTable;
        bleServer.tokenDataMap = keepTargetNonceTable;
        SparseArray keepEntries = keepTargetNonceTable.entries;
        if (keepEntries.size() != 0) {
            StringBuilder log = new StringBuilder(64);
            for (int index = 0; index < keepEntries.size(); index++) {
                int nonceFlags = keepEntries.keyAt(index);
                byte[] nonceValue = (byte[]) keepEntries.valueAt(index);
                log.append("0x");
                BleHelpers.appendHexAndText(nonceFlags, log, ", ");
                // log the first bytes of the nonce
                if (nonceValue.length > 2) {
                    log.append(BinaryUtil.byteToHex(nonceValue[0]));
                    log.append(BinaryUtil.byteToHex(nonceValue[1]));
                }
                log.append("... ");
            }
            Logger.info("McfBleServer", "setTargetNonce", log.toString());
        }

        // As in start(), the server's advertising BleSID is stored and logged only when it
        // changes.
        if (bleServer.transferSidExt != bleSid) {
            bleServer.transferSidExt = bleSid;
            Logger.debug("McfBleServer", "setAdvertisingBleSID", new ConnectStateLog(bleServer, bleSid, 2));
        }
    }

    /**
     * Idempotent: the first call starts bleServer with gattCallback, and later calls only return.
     */
    public final void startGattServer() {
        if (!gattStarted) {
            gattStarted = true;
            Logger.info(tag, "startGattServer", "");
            bleServer.start(context, gattCallback);
        }
    }

    /**
     * Clears pairingState on each device whose handle shares a bit with neighborBleSid; ids that
     * no longer resolve are skipped. Example: handle 0x06 with neighborBleSid 0x02 gives 0x02, so
     * the state is reset; with 0x08 the result is 0 and the device is left alone.
     */
    public final void updateRspState(int neighborBleSid) {
        for (String key : Collections.unmodifiableSet((Set<String>) ((ConcurrentCache) deviceTable.devices).keySet())) {
            BleDeviceState baseDevice = deviceTable.getByDeviceId(key);
            if (baseDevice == null) {
                continue;
            }
            if (baseDevice.pairingState != 0) {
                if ((baseDevice.handle & neighborBleSid) != 0) {
                    Logger.debug(tag, "updateRspAdvertisementState",
                            new BleSidLogSupplier(baseDevice.handle, baseDevice, 0));
                    baseDevice.pairingState = 0;
                }
            }
        }
    }


    /**
     * Device id of the peer a handover is pending for. onDeviceDisconnected compares it with
     * deviceState.deviceId and clears it on a match.
     */
    public String handoverAddress = null;
    /**
     * GATT client connection used during a handover; stopHandover() disconnects it, closes it and
     * sets it to null.
     */
    public BluetoothGatt handoverGatt;
    /**
     * While true, stopHandover() also closes the GattServer socket. It is reset before the close,
     * so a second call does not close the socket again.
     */
    public boolean handoverActive = false;

    public int handoverState = 0;
    /**
     * Kept so that stopHandover() can cancel the pending timeout alarm.
     */
    public AlarmListener handoverTimeoutTask;

    /**
     * Schedules the handover timeout 35000 ms from now on the elapsed-realtime clock, waking the
     * device. An exact alarm is used when the app may schedule one; otherwise the inexact set(),
     * which the system may defer.
     */
    public final void startHandoverTimer() {
        handoverTimeoutTask = new AlarmListener(2, this);
        // timer
        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 35000L, "setHandoverTimeout",
                    handoverTimeoutTask, null);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 35000L, "setHandoverTimeout",
                    handoverTimeoutTask, null);
        }
    }

    /**
     * Returns the latest table entry for a Bluetooth address, or null after a verbose log when
     * none exists.
     */
    public final BleDeviceState getDeviceByAddress(String address) {
        BleDeviceState state = deviceTable.findLatestByAddress(address);
        if (state == null) {
            Logger.verbose(tag, "getMcfBaseDeviceByBluetoothAddress", "Not found baseDevice");
            return null;
        }
        return state;
    }

    /**
     * Stop the Bluetooth Handover activity.
     * Cancels the handover timeout, closes the handover GATT connection and, if a handover was
     * active, closes the GattServer socket.
     *
     * @param closeSocket whether to close the GattServer socket after one second instead of at once.
     */
    public final void stopHandover(boolean closeSocket) {

        // The alarm is cancelled, but handoverTimeoutTask keeps its reference.
        if (handoverTimeoutTask != null) {
            alarmManager.cancel(handoverTimeoutTask);
        }

        try {
            // The handover GATT connection is released even when no handover is active; only the
            // socket close below depends on handoverActive.
            if (handoverGatt != null) {
                Logger.info(tag, "stopHandover", "address = " + Logger.maskAddress(handoverGatt.getDevice().getAddress()));
                handoverGatt.disconnect();
                handoverGatt.close();
                handoverGatt = null;
            }

            if (!handoverActive) return;
            handoverActive = false;

            // The delayed close runs through ExecutorUtil one second later; the immediate close
            // runs on the calling thread.
            if (closeSocket) {
                ExecutorUtil.schedule(bleServer::closeSocket, 1000L);
            } else {
                bleServer.closeSocket();
            }

        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

}
