/*
 * Owns the subscriber-side BLE stack: it builds the scan and advertise managers, the
 * SubscriberBleBehavior, the HandoverMachine and a message handler, and starts them from its
 * constructor. start and stop bring the BLE adapter, screen receiver, GATT timeout alarm, ranging
 * sessions and Wi-Fi connectors up or down, with started guarding only start. SubscriberListener
 * and GattTimeoutAlarm read and write the public fields directly, notably alarmScheduled,
 * handoverManager and deviceManager.
 */
package app.ble;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.FilteredScanManager;
import app.ble.gatt.ClientManager;
import app.ble.handshake.ExchangeHandler;
import app.bluetooth.Advertising;
import app.bluetooth.subscriber.SubscriberBleBehavior;
import app.handover.AdvertisingHandoverState;
import app.handover.HandoverMachine;
import app.handover.ServiceHandoverState;
import app.store.ConcurrentCache;
import app.util.BinaryUtil;
import app.wifi.BluetoothUtil;
import app.wifi.WifiAwareConnection;
import app.wifi.WifiDirectLink;
import ble.device.BleDeviceState;
import java.util.concurrent.ConcurrentHashMap;
import logging.Logger;
import mcf.HandoverResultHandler;
import nearby.ApConnector;
import nearby.D2dConnector;

public final class SubscriberManager {
    public final Context context;
    public final AdvertiseCallbackManager eventSender;
    public final FilteredScanManager dataSender;
    public final BluetoothUtil callbacks;
    public final SubscriberBleBehavior deviceManager;
    /**
     * Holds ranging sessions; stopAllRanging cleans each value with UwbResourceCleaner and then
     * empties the map.
     */
    public final ConcurrentHashMap rangings = new ConcurrentHashMap();
    public final HandoverResultHandler connectionListener;
    public final BleScanAdvHandler handler;
    public boolean started;
    public final HandoverMachine handoverManager;
    public final AlarmManager alarmManager;
    public final GattTimeoutAlarm timeoutAlarm = new GattTimeoutAlarm(this);
    /**
     * True while the timeout alarm is taken to be armed. scheduleGattTimeout sets it, and stop and
     * the firing alarm clear it.
     */
    public boolean alarmScheduled;
    public final EventDispatcher screenReceiver;

    public SubscriberManager(Context context, HandoverResultHandler handoverRequester) {
        this.context = context;
        this.connectionListener = handoverRequester;

        this.dataSender = new FilteredScanManager(context, "Subscriber",
                new SubscriberStopTask(this, 0));

        this.eventSender = new AdvertiseCallbackManager(
                context, "Subscriber", new SubscriberStopTask(this, 1));

        // Two separate SubscriberListener instances are created, one for BluetoothUtil and one for
        // the behavior, and both act on this same manager.
        this.callbacks = new BluetoothUtil(new SubscriberListener(this));

        this.deviceManager = new SubscriberBleBehavior(
                context,
                new SubscriberListener(this),
                this.eventSender,
                this.dataSender);

        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        this.screenReceiver = new EventDispatcher(2, this);
        this.handler = new BleScanAdvHandler(this.deviceManager, "Subscriber");
        this.handoverManager = new HandoverMachine(this.context,
                this.deviceManager,
                this.callbacks,
                new ScanResultHandler(this.connectionListener));

        // start must run last because it uses deviceManager, dataSender and screenReceiver, which
        // have to be assigned first.
        start();
    }

    public boolean isRunningHandover() {
        // Handover states are matched by simple class name. Only the advertising and service
        // states allow BLE actions; every other state returns true and logs an error.
        String stateName = this.handoverManager.currentState.getClass().getSimpleName();

        if (!stateName.equals(AdvertisingHandoverState.class.getSimpleName()) &&
                !stateName.equals(ServiceHandoverState.class.getSimpleName())) {
            Logger.error("SubscriberManager", "isRunningHandover", "return true, BLE action is not allowed when handover state is " + stateName);
            return true;
        }

        return false;
    }

    public void scheduleGattTimeout() {
        // Any pending alarm is cancelled first so at most one timeout is outstanding. A new one is
        // set below only if a client qualifies.
        if (alarmScheduled) {
            AlarmManager alarmManager = this.alarmManager;
            GattTimeoutAlarm alarmListener = this.timeoutAlarm;
            alarmManager.cancel(alarmListener);
        }

        ClientManager connectionPool = this.deviceManager.connectionManager.connectionPool;
        for (ExchangeHandler connector : connectionPool.clients.values()) {
            // Only clients in connectState 1 or 2 count, and the loop stops at the first one, so
            // one alarm covers all links. If none qualify, no alarm is set and alarmScheduled
            // keeps its earlier value.
            if (connector.connectState != 2 && connector.connectState != 1) {
                continue;
            }

            // Exact alarms are used when the app may schedule them; otherwise set lets the system
            // defer delivery. Both use elapsed time, 1000 * 60 = 60000 ms from now, and wake the
            // device.
            if (this.alarmManager.canScheduleExactAlarms()) {
                long triggerAt = SystemClock.elapsedRealtime() + 1000 * 60L;
                this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, "gatt connection timeout", this.timeoutAlarm, null);
            } else {
                long triggerAt = SystemClock.elapsedRealtime() + 1000 * 60L;
                this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, "gatt connection timeout", this.timeoutAlarm, null);
            }
            alarmScheduled = true;

            break;
        }
    }

    public void start() {
        if (this.started) {
            Logger.info("SubscriberManager", "start", "already started");
            return;
        }

        this.started = true;
        Logger.info("SubscriberManager", "start", "");
        SubscriberBleBehavior behavior = this.deviceManager;
        // The nonce is refreshed before logging, so the logged DeviceId is the new one for this
        // session.
        behavior.refreshNonce();
        Logger.info(behavior.logTag, "start", "start new! DeviceId(" + BinaryUtil.bytesToHex(behavior.nonce) + ")");
        behavior.bleAdapter.start(behavior.context, behavior.scanCallback);
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as non-interactive. handoverMode and ignoreFilters both
        // follow the interactive state at start.
        boolean interactive = pm != null && pm.isInteractive();
        this.deviceManager.handoverMode = interactive;
        this.dataSender.ignoreFilters = interactive;
        UwbOobGattCasterImpl.getInstance().registerReceiverListener(this.context, this.screenReceiver);
    }

    public void stop() {
        Logger.info("SubscriberManager", "stop", "");
        // stop has no started check, so each call repeats the full teardown.
        this.started = false;
        UwbOobGattCasterImpl.getInstance().unregisterReceiverListener(this.context, this.screenReceiver);

        // Cancelling the alarm here stops a later onAlarm from disconnecting GATT on the torn-down
        // behavior.
        if (alarmScheduled) {
            alarmManager.cancel(timeoutAlarm);
            alarmScheduled = false;
        }

        stopAllRanging();
        this.handler.removeCallbacksAndMessages(null);
        this.deviceManager.stop();
        this.deviceManager.drain();
        this.deviceManager.stopHandoverAdvertising();
        this.deviceManager.startHandover(null);
        this.deviceManager.advertiseFlags = 1;
        this.deviceManager.clearKeepRequests();
        this.deviceManager.keepDeviceList.clear();
        this.deviceManager.disconnectAllGatt();
        ((ConcurrentCache) this.deviceManager.deviceTable.devices).clear();
        this.deviceManager.bleAdapter.stop(this.deviceManager.scanCallback);
        Advertising.advertiser.closeServer(this.deviceManager.handoverCallback);
        app.bluetooth.subscriber.SubscriberManager client = this.deviceManager.connectionManager;
        client.handler.removeMessages(1001);
        client.pendingConnects.clear();
        ClientManager connectionPool = client.connectionPool;
        ConcurrentHashMap clients = connectionPool.clients;
        // Each pooled client is passed to ConnectorIntentHandler before the map is cleared, so
        // none carries over into the next start.
        clients.forEach(new ConnectorIntentHandler(1, connectionPool));
        clients.clear();
        BluetoothUtil bluetoothUtil = this.callbacks;
        D2dConnector awareConnection = (WifiAwareConnection) bluetoothUtil.awareConnector;
        if (awareConnection != null) {
            awareConnection.reset(0);
        }
        D2dConnector directLink = (WifiDirectLink) bluetoothUtil.directConnector;
        if (directLink != null) {
            directLink.reset(0);
        }
        ApConnector apConnector = (ApConnector) bluetoothUtil.apConnector;
        if (apConnector != null) {
            apConnector.stop();
        }
        this.dataSender.clear();
        this.eventSender.clear();
    }

    public synchronized void stopAllRanging() {
        Logger.log("SubscriberManager", "stopAllRanging", new DebugMessageSupplier(2, this));
        this.rangings.forEach(new UwbResourceCleaner(1));
        this.rangings.clear();
    }

    public synchronized void stopHandover() {
        Logger.debug("SubscriberManager", "stopHandover", "");
        this.handoverManager.stopHandover();
        BleDeviceState handoverDevice = this.handoverManager.handoverDevice;

        if (handoverDevice != null) {
            int handoverBleSID = handoverDevice.deviceClass;
            Logger.debug("SubscriberManager", "stopHandover", "handoverBleSID = 0x" + Integer.toHexString(handoverBleSID));

            // Type 1 is chosen only when bit 0x1 is set and isWifiAwareSupported passes; otherwise
            // bit 0x2 selects type 2. For example, connectionType 3 without that support becomes
            // 2, and 0 is left unchanged.
            if ((handoverDevice.connectionType & 1) != 0 && BinaryUtil.isWifiAwareSupported(this.context)) {
                handoverDevice.setConnectionType(1);
            } else if ((handoverDevice.connectionType & 2) != 0) {
                handoverDevice.setConnectionType(2);
            }

            this.handoverManager.disconnectDevice(handoverDevice);
            handoverDevice.setHandoverState(0);
            // Result 8 is reported only when the machine holds a handover device, but the machine
            // is stopped either way.
            this.connectionListener.onHandoverResult(handoverDevice, 8);
        }
    }

    public void clearPendingMessages() {
        // Only forwards to the handler's requestScanningUpdate.
        this.handler.requestScanningUpdate();
    }
}
