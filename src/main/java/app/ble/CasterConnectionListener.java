/*
 * Receives connection and BLE packet events for caster devices and relays them to CasterManager
 * and its callback controllers. Connection failures and state changes first adjust the handover
 * (stop it, or cancel the pending timeout alarm), then split the device's deviceClass into codes,
 * notify the caster callbacks once per code, and log the codes no callback took. GATT packets feed
 * the pilot advertiser and drop response-advertising entries whose address matches the device.
 * Pilot advertisement packets merge matching client codes into the response advertiser's combined
 * flags and reschedule advertising. Only onPilotAdvPacket is synchronized.
 */
package app.ble;

import android.util.Pair;

import alarm.ConnectionController;
import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.HexDumpSupplier;
import app.ble.callbacks.IdPredicate;
import app.ble.callbacks.MatchPredicate;
import app.bluetooth.subscriber.DeviceFilter;
import app.callback.CasterEventEmitter;
import app.callback.ConnectionStateEmitter;
import app.callback.LogMessageSupplier;
import bitmask.BitUtils;
import ble.device.BleDeviceState;
import net.NetConnection;
import logging.Logger;
import mcf.HandoverResultHandler;
import nearby.ConnectorListener;

import java.util.ArrayList;
import java.util.Optional;

public final class CasterConnectionListener
    implements ConnectorListener {
    public final CasterManager manager;

    public CasterConnectionListener(CasterManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectFailed(BleDeviceState target) {
        // A null target is logged and ignored, so no handover is stopped and no callback fires.
        if (target == null) {
            Logger.warn("CasterManager", 
                "onConnectionStateChanged", 
                "Invalid targetDevice instance type");
            return;
        }
        int m = target.deviceClass;

        Logger.debug("CasterManager", "onConnectionFailed", 
            "bleSID = 0x" + Integer.toHexString(m) +
            ", error =0");
        // The handover is stopped before any callback is notified, so callbacks see the manager
        // with the handover already ended.
        this.manager.stopHandover(target);
        HandoverResultHandler handler = this.manager.listener;
        int m2 = target.deviceClass;
        Logger.i("McfMainController",
            "onConnectionFailedFromManager", 
            "(Caster) deviceId = " + target.deviceId +
            ", bleSID = 0x" + Integer.toHexString(m2) + 
            ", error = 0");
        ConnectionController mainController = handler.owner.casterCallbacks;
        int failedMask = 0;
        // Each value from BitUtils.bitsOf(deviceClass) is passed as a code, and it is ORed into
        // failedMask when forEachWithCode returns false; e.g. values 0x1 and 0x4 where only 0x4
        // returns false leave failedMask at 0x4.
        for (Integer value : (ArrayList<Integer>) BitUtils.bitsOf(m2)) {
            int connection = value;
            if (!mainController.forEachWithCode(connection, 
                new CasterEventEmitter(target, 
                    connection, m2, 1))) {
                failedMask |= connection;
            }
        }
        // The verbose log (kind 6) is written only when at least one code went unhandled.
        if (failedMask != 0) {
            LogMessageSupplier message = new LogMessageSupplier(failedMask, 6);
            Logger.verbose("CasterCallbackManager", 
                "emitConnectionFailed", 
                message);
        }
    }

    @Override
    public void onStateChanged(NetConnection target, 
        int state, Pair connectivityEntries) {
        // The instanceof test also rejects a null target.
        if (!(target instanceof BleDeviceState)) {
            Logger.warn("CasterManager", 
                "onConnectionStateChanged", 
                "Invalid targetDevice instance type");
            return;
        }
        BleDeviceState target2 = (BleDeviceState) target;
        int m = target2.deviceClass;

        Logger.debug("CasterManager", 
            "onConnectionStateChanged", 
            "bleSID = 0x" + Integer.toHexString(m) + 
            ", state =" + state);
        // State 2 cancels the handover timeout alarm if one is set, and state 0 stops the
        // handover; any other state leaves the manager alone but is still forwarded to the
        // callbacks below.
        if (state == 2) {
            HandoverTimeoutAlarmListener handoverTimeoutAlarm = 
                this.manager.handoverAlarm;
            if (handoverTimeoutAlarm != null) {
                this.manager.alarmManager.cancel(handoverTimeoutAlarm);
            }
        } else if (state == 0) {
            this.manager.stopHandover(target2);
        }
        HandoverResultHandler handler = this.manager.listener;
        int m2 = target2.deviceClass;
        Logger.i("McfMainController",
            "onConnectionStateChangedFromManager",
            "(Caster) deviceId = " + target2.deviceId +
            ", bleSID = 0x" + Integer.toHexString(m2) +
            ", state = " + state);
        ConnectionController mainController = handler.owner.casterCallbacks;
        int message = 0;
        for (Integer value : (ArrayList<Integer>) BitUtils.bitsOf(m2)) {
            int action = value;
            if (!mainController.forEachWithCode(action,
                new ConnectionStateEmitter(target2,
                    connectivityEntries, state, action, m2, 0))) {
                // Codes whose dispatch returns false accumulate here and are logged with kind 5.
                message |= action;
            }
        }
        if (message != 0) {
            LogMessageSupplier message2 = new LogMessageSupplier(message, 5);
            Logger.verbose("CasterCallbackManager", 
                "emitConnectionStateChanged", 
                message2);
        }
    }

    public void onGattPacket(BleDeviceState target) {
        int m = target.mtu;

        Logger.verbose("CasterManager", 
            "onGattPacketFromBle", 
            new BleSidLogSupplier(m, target, 0));
        // A value of 0x8000 is only logged: nothing is delivered to the pilot advertiser and no
        // response entry is removed.
        if (m == 0x8000) {
            return;
        }

        this.manager.pilotAdvertiser.deliverScanResult(target, m);

        String address = target.addressKey;

        boolean modified = false;
        // An entry is removed when its request's deviceAddress passes MatchPredicate against this
        // device's addressKey. Null entries and null addresses are skipped.
        for (int i = 0; i < this.manager.rspAdvertiser.size(); ++i) {
            AdvertiseEntry callback =
                (AdvertiseEntry) this.manager.rspAdvertiser.getEntryAt(i);
            if (callback == null || !Optional.ofNullable(callback.request.deviceAddress)
                .filter(new MatchPredicate(0, address)).isPresent()) continue;

            this.manager.rspAdvertiser.removeEntry(callback);
            modified = true;
        }

        // Advertising is updated only when an entry was removed.
        if (modified) {
            this.manager.requestAdvertisingUpdate();
        }
    }

    public synchronized void onPilotAdvPacket(BleDeviceState target) {
        int m = target.handle;

        this.manager.pilotAdvertiser.deliverAdvertisement(target, m);

        // After the advertisement is delivered, a device already marked paired with a nonzero
        // pairingState is not processed again. The end of this method always sets pairingState to
        // 1 or 2, so this applies to every later packet.
        if (target.paired && target.pairingState != 0) {
            return;
        }

        // Marking the device paired before the scan means a packet arriving later while
        // pairingState is still 0 will run the scan again.
        target.paired = true;

        // stays true only if every matched response bit was already set
        boolean allAlreadySet = true;
        boolean modified = false;

        // For each client code, only the first response entry passing both IdPredicate and
        // DeviceFilter(1) is used, because of the break. A code with no such entry changes
        // nothing.
        for (Integer value : (ArrayList<Integer>) BitUtils.toBitList(m)) {
            int clientId = value;
            ConnectionController rspCallMng =
                this.manager.rspAdvertiser;
            for(int i = 0; i < rspCallMng.size(); ++i) {
                if (Optional.ofNullable((AdvertiseEntry) rspCallMng.getEntryAt(i))
                        .filter(new IdPredicate(clientId, 0))
                        .filter(new DeviceFilter(1))
                        .isPresent()) {
                    AdvertiseCallbackManager rspAdvertise =
                        this.manager.rspAdvertiser;

                    // Example: flags 0x3 and clientId 0x4 clear allAlreadySet and store 0x7;
                    // clientId 0x2 would keep allAlreadySet true and leave 0x3.
                    int flags = rspAdvertise.combinedRspFlags;
                    if ((flags & clientId) == 0) {
                        allAlreadySet = false;
                    }
                    rspAdvertise.combinedRspFlags = flags | clientId;

                    HexDumpSupplier param7 = new HexDumpSupplier(
                        rspAdvertise, clientId, 4);
                    Logger.verbose(rspAdvertise.tag, "addResponse", param7);
                    rspAdvertise.forEachWithCode(
                        clientId, new CallbackEmitter(9));
                    modified = true;
                    break;
                }
            }
        }

        // pairingState 1 records that the flags were updated and advertising was rescheduled; 2
        // records that no response entry matched.
        if (modified) {
            Logger.verbose(
                "CasterManager", "onPilotAdvPacketFromBle", 
                new DebugMessageSupplier(1, this));
            CasterManager.rescheduleRspAdvertising(
                this.manager, allAlreadySet);
            target.pairingState = 1;
        } else {
            target.pairingState = 2;
        }
    }



}
