/*
 * Receives connection, GATT-packet and handover events for the subscriber side and fans them out.
 * Each connection or handover event is split by BitUtils.bitsOf over the device's deviceClass and
 * sent to McfMainController.subscriberCallbacks once per flag. The shared HandoverMachine in
 * SubscriberManager is then advanced under its own lock, and the result is reported through the
 * HandoverResultHandler. GATT packets also arm the manager's one-minute GATT timeout and hand scan
 * data to FilteredScanManager.
 */
package app.ble;

import android.util.Pair;

import alarm.ConnectionController;
import alarm.DataBundle;
import bitmask.BitUtils;
import app.callback.CasterEventEmitter;
import app.callback.ConnectionStateEmitter;
import app.callback.HandoverResultConsumer;
import app.callback.LogMessageSupplier;
import app.handover.HandoverMachine;
import ble.device.BleDeviceState;
import ble.device.VersionedJson;
import java.util.ArrayList;
import logging.Logger;
import mcf.HandoverResultHandler;
import mcf.McfMainController;
import nearby.ConnectorListener;
import net.NetConnection;
import org.json.JSONObject;

public final class SubscriberListener implements ConnectorListener {
    public final SubscriberManager manager;

    public SubscriberListener(SubscriberManager owner) {
        manager = owner;
    }

    @Override
    public void onConnectFailed(BleDeviceState device) {
        // A null device only logs the same warning the state callback uses, and nothing is
        // reported.
        if (device == null) {
            Logger.warn("SubscriberManager", "onConnectionStateChanged", "Invalid targetDevice instance type");
            return;
        }

        int error = 0;
        int bleSid = device.deviceClass;

        Logger.debug("SubscriberManager", "onConnectionFailed", "bleSID = 0x" +
                Integer.toHexString(bleSid) + ", error =" + error);
        // Any running handover is stopped before the failure reaches the per-flag callbacks.
        manager.handoverManager.stopHandover();
        HandoverResultHandler handoverRequester = manager.connectionListener;
        Logger.info("McfMainController", "onConnectionFailedFromManager", "(Subscriber) deviceId = " +
                device.deviceId + ", bleSID = 0x" + Integer.toHexString(bleSid) + ", error = " + error);
        ConnectionController registry = handoverRequester.owner.subscriberCallbacks;
        // Flags that no registered callback accepted are reported together
        int undelivered = 0;
        for (Integer integer : (ArrayList<Integer>) BitUtils.bitsOf(bleSid)) {
            int flag = integer;
            if (!registry.forEachWithCode(flag, new CasterEventEmitter(device, flag, bleSid, 2))) {
                // Undelivered flags are OR-ed together, so if flags 0x1 and 0x4 find no callback
                // the single log line gets 0x5.
                undelivered |= flag;
            }
        }
        if (undelivered != 0) {
            Logger.log("SubscriberCallbackManager", "emitConnectionFailed", new LogMessageSupplier(undelivered, 11));
        }
    }

    @Override
    public void onStateChanged(NetConnection device, int state, Pair version) {
        // Only BleDeviceState carries the deviceClass used for routing, so other NetConnection
        // types are dropped here.
        if (device instanceof BleDeviceState == false) {
            Logger.warn("SubscriberManager", "onConnectionStateChanged", "Invalid targetDevice instance type");
            return;
        }

        BleDeviceState bleDevice = (BleDeviceState) device;
        int bleSid = bleDevice.deviceClass;
        Logger.debug("SubscriberManager", "onConnectionStateChanged", "bleSID = 0x" +
                Integer.toHexString(bleSid) + ", state =" + state);

        HandoverResultHandler handoverRequester = this.manager.connectionListener;
        Logger.info("McfMainController", "onConnectionStateChangedFromManager", "(Subscriber) deviceId = " +
                bleDevice.deviceId + ", bleSID = 0x" + Integer.toHexString(bleSid) + ", state = " + state);
        ConnectionController registry = handoverRequester.owner.subscriberCallbacks;
        int undelivered = 0;
        for (Integer integer : (ArrayList<Integer>) BitUtils.bitsOf(bleSid)) {
            int flag = integer;
            if (!registry.forEachWithCode(flag, new ConnectionStateEmitter(bleDevice, version, state, flag, bleSid, 1))) {
                undelivered |= flag;
            }
        }
        if (undelivered != 0) {
            Logger.log("SubscriberCallbackManager", "emitConnectionStateChanged", new LogMessageSupplier(undelivered, 12));
        }

        // State 2 moves the handover machine on and reports result 0. State 0 reports result 4,
        // but only when stopHandover returns true; otherwise no result is sent.
        if (state == 2) {
            HandoverMachine handoverMachine = this.manager.handoverManager;
            synchronized (handoverMachine) {
                handoverMachine.currentState.onServiceConnected();
            }
            manager.connectionListener.onHandoverResult(bleDevice, 0);
        } else if (state == 0 && this.manager.handoverManager.stopHandover()) {
            manager.connectionListener.onHandoverResult(bleDevice, 4);
        }
    }

    public void updateSubscribedFeatures(BleDeviceState deviceState) {
        DataBundle scanRecord = deviceState.scanRecord;
        if (scanRecord == null) {
            return;
        }
        // The scan record's keys are OR-ed into one value, so keys 0x2 and 0x8 give 0xA, which
        // goes to deliverAdvertisement. A null record sends nothing.
        int compositeKey = 0;
        for (int i = 0; i < scanRecord.entries.size(); i++) {
            int id = scanRecord.entries.keyAt(i);
            compositeKey |= id;
        }
        this.manager.dataSender.deliverAdvertisement(deviceState, compositeKey);
    }

    /**
     * The steps run in a fixed order: log, arm the timeout, let the handover state claim the
     * packet, then copy data and deliver it.
     */
    public void onGattPacketFromBle(BleDeviceState deviceState) {
        // mtu is read once here, and this value is what deliverScanResult receives below.
        int flag = deviceState.mtu;
        Logger.log("SubscriberManager", "onGattPacketFromBle",
                new BleSidLogSupplier(flag, deviceState, 1));

        // The timeout is armed only when handoverMode is false (start sets it from
        // PowerManager.isInteractive) and no alarm is pending, so later packets do not push back a
        // pending alarm.
        if (!this.manager.deviceManager.handoverMode && !this.manager.alarmScheduled) {
            this.manager.scheduleGattTimeout();
        }

        // A flag of exactly 32768 stops after logging and arming the timeout, with no handover
        // step or delivery.
        if (flag == 32768) {
            return;
        }

        boolean keepConnection;
        HandoverMachine handoverMachine = this.manager.handoverManager;
        synchronized (handoverMachine) {
            keepConnection = handoverMachine.currentState.startDataExchange(deviceState);
        }
        // When the handover state keeps the connection, the packet is not delivered and the device
        // stays connected.
        if (keepConnection) {
            Logger.debug("SubscriberManager", "onGattPacketFromBle", "keep connection for handover");
            return;
        }

        DataBundle data = deviceState.dataCache;
        if (data != null) {
            VersionedJson musicShareData = data.getEntry(1);
            if (musicShareData != null && musicShareData.json != null) {
                DataBundle cache = deviceState.dataCache;
                VersionedJson settingData;
                // Copy the music share data to the setting entry when that entry is empty
                if (cache == null || (settingData = cache.getEntry(65536)) == null || settingData.json == null) {
                    Logger.debug("SubscriberManager", "cloneMusicShareHunData", "clone Music share HUN data to Setting");
                    JSONObject json = deviceState.getExtraJson(1);
                    DataBundle cache2 = deviceState.dataCache;
                    if (cache2 != null) {
                        cache2.update(65536, json);
                    }

                    // Bit 0x10000, the same value as key 65536, is set in mtu, while flag still
                    // holds the value read at entry.
                    deviceState.mtu |= 0x10000;
                }
            }
        }

        this.manager.dataSender.deliverScanResult(deviceState, flag);
        // A handle of 1 disconnects the device right after delivery; any other handle leaves it
        // connected.
        if (deviceState.handle == 1) {
            this.manager.deviceManager.disconnectDevice(deviceState);
        }
    }

    public void onHandoverResponse(BleDeviceState deviceState, int action) {
        int bleSid = deviceState.deviceClass;
        String deviceId = deviceState.deviceId;

        Logger.debug("SubscriberManager", "onReceiveHandoverResponseFromBle", "deviceID = " +
                deviceId + ", bleSID = 0x" +
                Integer.toHexString(bleSid) + ", status = " + action);
        HandoverResultHandler handoverRequester = manager.connectionListener;
        Logger.info("McfMainController", "onReceiveHandoverResponseFromManager", "(Subscriber) deviceId = " +
                deviceState.deviceId + ", bleSID = 0x" + Integer.toHexString(bleSid) + ", status = " + action);
        McfMainController mainController = handoverRequester.owner;
        ConnectionController registry = mainController.subscriberCallbacks;
        int undelivered = 0;
        for (Integer integer : (ArrayList<Integer>) BitUtils.bitsOf(bleSid)) {
            int flag = integer;
            if (!registry.forEachWithCode(flag, new HandoverResultConsumer(deviceState, bleSid, action, flag, 2))) {
                undelivered |= flag;
            }
        }
        if (undelivered != 0) {
            Logger.log("SubscriberCallbackManager", "emitReceiveHandoverResponse", new LogMessageSupplier(undelivered, 14));
        }

        // Caster work resumes after the callbacks are notified, whatever the response status.
        CasterManager wifiHub = mainController.casterManager;
        if (wifiHub != null) {
            wifiHub.resumeCasterOperation();
        }

        // A non-zero connectionType passes the response to the handover state to connect a
        // service. Only type 0 ends the handover here, and it reports result 0 only if
        // stopHandover returns true.
        if (deviceState.connectionType != 0) {
            HandoverMachine handoverMachine = this.manager.handoverManager;
            synchronized (handoverMachine) {
                handoverMachine.currentState.connectService(deviceState, action);
            }
            return;
        }

        if (this.manager.handoverManager.stopHandover()) {
            manager.connectionListener.onHandoverResult(deviceState, 0);
        }
    }
}
