/*
 * Runs the caster side of a BLE discovery and handover service. The constructor wires a scan
 * manager, a response advertiser, a connector router and a CasterBleBehavior together, sets the
 * supported connection type, and then calls start. start gives the behavior a fresh random key,
 * starts a worker thread on the device table, reads the screen state and registers a screen
 * listener. stop undoes this: it closes GATT client and server connections, backs up recent
 * devices to a database and resets the Wi-Fi connectors. Advertising and scanning changes are only
 * requested through the BleScanAdvHandler, never applied here. Both alarms are AlarmManager
 * listeners kept in fields so they can be cancelled later by reference.
 */
package app.ble;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.samsung.android.mcfcore.nearby.network.ble.db.SimpleBaseDeviceDatabase;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.bluetooth.subscriber.ActionRunner;
import app.bluetooth.subscriber.CasterBleBehavior;
import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.FilteredScanManager;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import app.store.DeviceEntry;
import app.store.LegacyBleManager;
import app.util.BinaryUtil;
import app.wifi.BluetoothUtil;
import app.wifi.WifiAwareConnection;
import app.wifi.WifiDirectLink;
import ble.device.BleDeviceState;
import app.ble.handshake.BleServer;
import app.ble.handshake.ConnectStateLog;
import app.bluetooth.Advertising;
import logging.Logger;
import mcf.HandoverResultHandler;
import nearby.ApConnector;
import nearby.BaseConnector;
import nearby.D2dConnector;
import bitmask.BitUtils;

public final class CasterManager {
    /**
     * Guards start against running twice; stop clears it, so a later start runs again with a new
     * key.
     */
    public boolean started;
    /**
     * Cleared by stopHandover together with handoverActive.
     */
    public BleDeviceState handoverDevice;
    /**
     * Cancelled by both stopHandover and stop.
     */
    public HandoverTimeoutAlarmListener handoverAlarm;
    /**
     * Replaced on every reschedule after the old listener is cancelled; scheduleRspAlarm reads it,
     * so it must be set first.
     */
    public CasterTimeoutAlarmListener rspAlarm;
    /**
     * Screen state read from PowerManager in start; it stays at its previous value when no
     * PowerManager is available.
     */
    public boolean interactive;
    /**
     * Ranging sessions; stopAllRanging passes each one to UwbResourceCleaner and then empties the
     * map.
     */
    public final ConcurrentHashMap sessions = new ConcurrentHashMap<>();
    public boolean handoverActive = false;
    /**
     * resumeCasterOperation does nothing unless this is true.
     */
    public boolean isCasterPaused = false;
    public final Context context;
    public final HandoverResultHandler listener;
    public final FilteredScanManager pilotAdvertiser;
    public final AdvertiseCallbackManager rspAdvertiser;
    public final BluetoothUtil connectorRouter;
    public final CasterBleBehavior casterBehavior;
    public final AlarmManager alarmManager;
    public final EventDispatcher screenReceiver;
    public final BleScanAdvHandler casterHandler;

    /**
     * The collaborators are built in dependency order: both advertisers exist before
     * casterBehavior receives them, and casterBehavior exists before casterHandler wraps it. start
     * is called last so every field it touches is already set.
     */
    public CasterManager(Context context, HandoverResultHandler listener) {
        var connectionListener = new CasterConnectionListener(this);
        this.context = context;
        this.listener = listener;
        pilotAdvertiser = new FilteredScanManager(context, "Caster", new CasterStopRunnable(this, 0));
        rspAdvertiser = new AdvertiseCallbackManager(context, "Caster", new CasterStopRunnable(this, 1));
        connectorRouter = new BluetoothUtil(new CasterConnectionListener(this));
        casterBehavior = new CasterBleBehavior(context, connectionListener, rspAdvertiser, pilotAdvertiser);
        // Type 3 when Wi-Fi Aware is supported, otherwise 2. The value is written straight into
        // the BLE server's connectionType.
        var type = BinaryUtil.isWifiAwareSupported(context) ? 3 : 2;
        Logger.info(casterBehavior.tag, "setSupportedConnectionType", "0x" + Integer.toHexString(type));
        casterBehavior.bleServer.connectionType = type;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        screenReceiver = new EventDispatcher(1, this);
        casterHandler = new BleScanAdvHandler(casterBehavior, "Caster");
        // Assigned after construction because the handler needs this manager, which is only partly
        // built at that point.
        rspAdvertiser.listener = new ConnectorIntentHandler(0, this);
        start();
    }

    /**
     * Any pending response alarm is cancelled and replaced with a fresh listener, then re-armed.
     * Advertising is updated only when restart is false, so a restart only pushes the timeout
     * back.
     */
    public static void rescheduleRspAdvertising(CasterManager manager, boolean restart) {
        // scheduleRspAlarm picks 30 s or 10 s from rspAdvertiser.hasFlagged() at the moment of
        // scheduling, so the advertiser state must already be current when this runs.
        CasterTimeoutAlarmListener rspAlarm = manager.rspAlarm;
        if (rspAlarm != null) manager.alarmManager.cancel(rspAlarm);
        manager.rspAlarm = new CasterTimeoutAlarmListener(manager, 1);
        manager.scheduleRspAlarm();
        if (!restart) {
            int flag = manager.rspAdvertiser.combinedRspFlags;
            Logger.info("CasterManager", "startRspAdvertising", "combinedRsp = 0x" + Integer.toHexString(flag));
            manager.requestAdvertisingUpdate();
        }
    }

    /**
     * Only D2dConnector connectors are handled; any other connector type, or none, is logged and
     * ignored.
     */
    public final void disconnectDevice(BleDeviceState device) {
        Logger.info("CasterManager", "disconnectDevice", "McfDevice = " + Logger.mask(device.addressKey));
        BaseConnector connector = connectorRouter.getConnector(device);
        if (!(connector instanceof D2dConnector d2d)) {
            Logger.warn("CasterManager", "disconnectDevice", "fail to getConnector " + device.connectionType);
            return;
        }
        var netConnector = d2d;
        if (!netConnector.connecting) {
            Logger.notice(netConnector.logTag, "reqDisconnect", "No netConnector");
            return;
        }
        var request = netConnector.request;
        // The connector is stopped only when its current request belongs to this device, so a
        // connector busy with another device is left running.
        if (request != null && request.getAddressKey().equals(device.addressKey)) {
            netConnector.onStop();
            netConnector.connecting = false;
        }
    }

    /**
     * Both pause flags are cleared before the updates are requested, so the requests are made with
     * the handler no longer marked paused.
     */
    public final void resumeCasterOperation() {
        if (!isCasterPaused) return;
        Logger.debug("CasterManager", "resumeCasterOperation", "");
        isCasterPaused = false;
        casterHandler.paused = false;
        requestScanningUpdate();
        requestAdvertisingUpdate();
    }

    /**
     * Stores the mode per bleSid, then ORs together every bleSid whose mode is 0 to form the
     * server's contactSid. For example, modes {0x1:0, 0x2:1, 0x4:0} give combined = 0x5. The
     * server is touched only when the value changes, and advertising is refreshed only when
     * BitUtils reports the normalized bleSid as enabled.
     */
    public final void setAccessPermission(int bleSid, int mode) {
        CasterBleBehavior behavior = this.casterBehavior;
        SparseIntArray options = behavior.requestCounters;
        options.put(bleSid, mode);
        // combine every bleSID whose option is 0
        int combined = 0;
        for (int index = 0; index < options.size(); index++) {
            if (options.valueAt(index) == 0) {
                combined |= options.keyAt(index);
            }
        }
        Logger.verbose(behavior.tag, "setContactOption",
                "bleSID = 0x" + Integer.toHexString(bleSid) + ", combined = 0x" + Integer.toHexString(combined));
        BleServer server = behavior.bleServer;
        if (server.contactSid != combined) {
            Logger.logLazy("McfBleServer", "setAllowedGroup", new ConnectStateLog(server, combined, 1));
            server.contactSid = combined;
        }
        if (BitUtils.isEnabled(BitUtils.normalize(bleSid))) {
            requestAdvertisingUpdate();
        }
    }

    public final void start() {
        if (started) {
            Logger.info("CasterManager", "start", "already started");
            return;
        }
        started = true;
        String shortId = "";
        Logger.info("CasterManager", "start", "");

        // start CasterBehavior with a new device id
        CasterBleBehavior behavior = this.casterBehavior;
        // Three random bytes become the behavior's local key; the same array also becomes the
        // server's default public key.
        String idHex = BinaryUtil.bytesToHex(behavior.localKey = BinaryUtil.randomBytes(3));
        StringBuilder builder = new StringBuilder("McfCasterBleBehavior(");
        // Debuggable builds put the full hex id in the tag. Otherwise only its fifth and sixth
        // characters are used, or nothing when the hex is five characters or shorter.
        if (Logger.debuggable) {
            shortId = idHex;
        } else if (idHex.length() > 5) {
            shortId = idHex.substring(4, 6);
        }
        String tag = behavior.tag = builder.append(shortId).append(")").toString();
        behavior.bleServer.defaultPublicKey = behavior.localKey;
        Logger.info(tag, "start", "start new! DeviceId(" + BinaryUtil.bytesToHex(behavior.localKey) + ")");
        new Thread(new ActionRunner(behavior, behavior.deviceTable, 0)).start();

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) interactive = powerManager.isInteractive();
        // A single screen-state value drives both useAltSid and ignoreFilters. With ignoreFilters
        // true, the scan manager forwards callbacks even when they have not asked for screen-off
        // scanning.
        boolean screenOn = behavior.useAltSid = interactive;
        pilotAdvertiser.ignoreFilters = screenOn;
        // register listener
        UwbOobGattCasterImpl.getInstance().registerReceiverListener(context, screenReceiver);
    }

    /**
     * The alarm fires 30 s (30000 ms) after elapsedRealtime when the advertiser reports a flag,
     * otherwise 10 s, and wakes the device. An exact alarm is used only when the app is allowed to
     * schedule one; otherwise an inexact alarm with the same time is set. rspAlarm must be
     * non-null before this is called.
     */
    public final void scheduleRspAlarm() {
        if (alarmManager.canScheduleExactAlarms()) {
            long firing = SystemClock.elapsedRealtime() +
                    (rspAdvertiser.hasFlagged() ? 30000 : 10000);
            alarmManager.setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    firing,
                    "rsp advertising",
                    rspAlarm,
                    null
            );
        } else {
            long firing = SystemClock.elapsedRealtime() +
                    (rspAdvertiser.hasFlagged() ? 30000 : 10000);
            alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    firing,
                    "rsp advertising",
                    rspAlarm,
                    null
            );
        }
    }

    /**
     * Tears down in order: listeners and ranging first, then queued handler work, the GATT client,
     * behavior state, the device-table backup, server connections, the GATT server and
     * advertising, the connectors, and finally the alarms.
     */
    public final void stop() {
        Logger.info("CasterManager", "stop", "");
        started = false;
        // unregister ScreenReceiver
        UwbOobGattCasterImpl.getInstance().unregisterReceiverListener(context, screenReceiver);
        // stop and clean ranging sessions
        stopAllRanging();
        // Drops queued messages so no pending advertising or scanning update runs after stop.
        casterHandler.removeCallbacksAndMessages(null);
        // stop gatt client and cleanup
        CasterBleBehavior behavior = this.casterBehavior;
        BluetoothGatt gattClient = behavior.handoverGatt;
        // The client is nulled after closing, so later handover adverts are no longer seen as a
        // handover in progress.
        if (gattClient != null) {
            gattClient.close();
            behavior.handoverGatt = null;
        }
        behavior.stop();
        behavior.drain();
        behavior.stopHandover(false);
        behavior.bleState = 1;
        behavior.requestCounters.clear();
        behavior.handoverAddress = null;

        // back up the device table: clear the stored copy, then store the devices to keep
        Logger.verbose(behavior.tag, "backupDeviceTable", "");
        Context behaviorContext = behavior.context;
        UwbOobGattCasterImpl repository = new UwbOobGattCasterImpl(behaviorContext);
        Logger.debug("SimpleBaseDeviceRepository", "deleteAll", "");
        // The delete-all task and the insert task submitted at the end go to the same executor,
        // and the delete is submitted first.
        SimpleBaseDeviceDatabase.executor.execute(new TaskRunner(6, repository));
        BleDbManager deviceTable = behavior.deviceTable;
        ArrayList list = new ArrayList<>(8);
        long currentTimeMillis = System.currentTimeMillis();
        ConcurrentHashMap devices = (ConcurrentCache) deviceTable.devices;
        for (BleDeviceState device : (Collection<BleDeviceState>) devices.values()) {
            // Keeps only devices with more than one feature byte that were seen within the last
            // hour (3,600,000 ms). A device last seen two hours ago is skipped.
            if (device == null || device.featureBytes.length <= 1 || currentTimeMillis - device.timestamp > 3600000L) {
                continue;
            }
            list.add(device);
        }
        Logger.info(behavior.tag, "backupDeviceTable", "device size = " + list.size());
        if (list.size() > 0) {
            ArrayList entries = new ArrayList<>(8);
            // Each kept device becomes a DeviceEntry built from its handle, id, feature bytes and
            // service bytes.
            for (BleDeviceState device : (ArrayList<BleDeviceState>) list) {
                String deviceId = device.deviceId;
                int deviceType = device.handle;
                byte[] keyBytes = device.featureBytes;
                byte[] infoBytes = device.serviceBytes;
                entries.add(new DeviceEntry(deviceType, deviceId, keyBytes, infoBytes));
            }
            Logger.debug("SimpleBaseDeviceRepository", "insertAll", ":" + entries.size());
            SimpleBaseDeviceDatabase.executor.execute(new ActionRunner(repository, entries, 2));
        }

        BleServer server = behavior.bleServer;
        LegacyBleManager holder = server.gattServerHolder;
        // Every device listed in server.profiles has its connection cancelled, but only while a
        // GATT server instance exists.
        if ((BluetoothGattServer) holder.gattServer != null) {
            for (Iterator iterator = ((AbstractMap) server.profiles).keySet().iterator(); iterator.hasNext();) {
                BluetoothDevice device = (BluetoothDevice) iterator.next();
                Logger.debug("McfBleServer", "cancelAllConnection", "cancel " + Logger.mask(device.getAddress()));
                ((BluetoothGattServer) holder.gattServer).cancelConnection(device);
            }
        }
        // The table is cleared only after the backup list was copied from it.
        devices.clear();
        // The flag makes sure server.stop runs only once per start.
        if (behavior.gattStarted) {
            behavior.gattStarted = false;
            Logger.debug(behavior.tag, "stopGattServer", "");
            server.stop(behavior.gattCallback);
        }
        Advertising.advertiser.closeServer(behavior.advertisingCallback);

        BluetoothUtil router = connectorRouter;
        // Each connector is reset or stopped only if the router has created it.
        D2dConnector awareConnector = (WifiAwareConnection) router.awareConnector;
        if (awareConnector != null) awareConnector.reset(0);
        D2dConnector directConnector = (WifiDirectLink) router.directConnector;
        if (directConnector != null) directConnector.reset(0);
        ApConnector apConnector = (ApConnector) router.apConnector;
        if (apConnector != null) apConnector.stop();
        pilotAdvertiser.clear();
        rspAdvertiser.clear();
        // The alarms are cancelled, but the fields keep their references.
        if (rspAlarm != null) alarmManager.cancel(rspAlarm);
        if (handoverAlarm != null) alarmManager.cancel(handoverAlarm);
    }

    /**
     * Synchronized so that the cleanup pass and the clear happen together without another call
     * running between them.
     */
    public final synchronized void stopAllRanging() {
        Logger.logLazy("CasterManager", "stopAllRanging", new DebugMessageSupplier(0, this));
        sessions.forEach(new UwbResourceCleaner(0));
        sessions.clear();
    }

    /**
     * Handover state and the alarm are cleared for any device. The behavior's handover is stopped
     * only when the open GATT client is connected to this device's address.
     */
    public final void stopHandover(BleDeviceState device) {
        Logger.debug("CasterManager", "stopHandover", "");
        if (!handoverActive) {
            Logger.info("CasterManager", "stopHandover", "can not stop handover because handover was already stopped");
            return;
        }
        handoverActive = false;
        handoverDevice = null;
        if (handoverAlarm != null) alarmManager.cancel(handoverAlarm);
        CasterBleBehavior behavior = this.casterBehavior;
        BluetoothGatt gattClient = behavior.handoverGatt;
        if (gattClient != null && gattClient.getDevice().getAddress().equals(device.getDeviceAddress())) {
            behavior.stopHandover(false);
        }
    }

    /**
     * All advertising changes go through the handler rather than being applied directly.
     */
    public final void requestAdvertisingUpdate() {
        casterHandler.requestAdvertisingUpdate();
    }

    public final void requestScanningUpdate() {
        casterHandler.requestScanningUpdate();
    }
}
