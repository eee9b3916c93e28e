/*
 * Carries out one service command, chosen by the commandId fixed at construction, against the BLE
 * discovery, advertising, handover and UWB ranging state reached through the service's main
 * controller. handleMessage serves the Message-based handover start (id 10) and passes every other
 * id to the service's handover-response routine; handleBundle serves the Bundle-based commands.
 * Most branches read their arguments from the Bundle through ConnectivityService helpers, check
 * that the needed manager exists and that BLE or ranging is available, do the work, report status
 * to registered callbacks, and return 0 on success or -1 on failure. Ranging sessions are keyed by
 * the hash code of the client's callback binder, so the start, confirm and stop calls for one
 * session must arrive with the same callback binder.
 */
package mcf;

import app.mcf.CasterCallbackProxy;
import app.mcf.CasterCallbackStub;
import app.mcf.ICasterCallback;

import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.SubscriberBleBehavior;

import bitmask.BitUtils;

import alarm.CallbackEntry;
import alarm.ConnectionController;
import alarm.DataBundle;

import dallefen.AdvertiseData2;
import dallefen.AdvertiseResultType;
import dallefen.CallbackInterface;

import ble.device.BleDeviceState;

import app.callback.LogMessageSupplier;
import app.callback.StatusEmitter;

import app.handover.HandoverMachine;

import app.mcf.util.McfHelper;

import logging.Logger;

import app.ble.CasterActionConsumer;
import app.ble.CallbackEmitter;
import app.ble.CasterManager;
import app.ble.CasterStopConsumer;
import app.ble.BleHelpers;
import app.ble.RangingFactory;
import app.ble.SubscriberManager;

import messages.LogMessage;

import request.PayloadCallback;
import request.PayloadHolder;

import uwb.ranging.RangingCallbackProxy;
import uwb.ranging.RangingData;

import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.DiscoveryCallback;
import app.ble.callbacks.FilteredScanManager;

import app.uwb.CallbackDispatcher;
import app.uwb.DecodedSessionMessage;
import app.uwb.RangingStartMessage;
import app.uwb.ResultMessage;
import app.uwb.SessionReclaimer;
import app.uwb.UwbBehavior;
import app.uwb.UwbCaster;
import app.uwb.UwbConfig;
import app.uwb.UwbSession;
import app.uwb.UwbSubscriber;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Implements both the Bundle and the Message callback interfaces, so one object type can serve
 * either kind of command. Its only fields are final, so repeated calls on one instance differ only
 * through the state held by the controller's managers.
 */
public final class ServiceCommandHandler implements BundleCallback, MessageCallback {
    /**
     * Chooses the branch in both handle methods. In handleBundle any id without its own case,
     * including 10 and 23, reaches the default branch that enables UWB. In handleMessage any id
     * other than 10 goes to the handover-response routine.
     */
    public final int commandId;
    /**
     * Source of mainController, which holds every manager touched here, and of the permission
     * check used by command 10.
     */
    public final ConnectivityService controller;

    /**
     * Only stores its two arguments; no command work runs until one of the handle methods is
     * called.
     */
    public ServiceCommandHandler(ConnectivityService connectivityService, int commandId) {
        this.commandId = commandId;
        this.controller = connectivityService;
    }

    /**
     * Handles command 27. Returns 0 only when the stored subscriber session exists and its stopAll
     * reports true. A missing callback, unavailable ranging, no subscriber manager or no session
     * each give -1.
     */
    private final int stopSubscriberRanging(int appId, Bundle bundle) {
        ConnectivityService connectivityService = this.controller;
        Logger.debug("DalleFenImpl", "registerSubsRangingCmdHandlers", "Subscriber - stopSubscriberRanging");
        McfMainController mcfMainController = connectivityService.mainController;
        // A null result means there is no client to notify, so that path returns -1 without
        // raising any error callback.
        RangingCallbackProxy rangingCallbackProxy = ConnectivityService.getRangingCallback(bundle);
        boolean stopped;
        if (rangingCallbackProxy != null) {
            IBinder remote = rangingCallbackProxy.remote;
            // Captured once and used only in the log lines, so every log for this call shows the
            // same callback identity.
            int hashCode = remote.hashCode();
            SubscriberManager subscriberManager;
            // Ranging availability is tested first; the subscriber manager is read into the local
            // only when ranging is available, because the assignment sits on the right of the
            // short-circuit and.
            if (mcfMainController.isRangingAvailable() && (subscriberManager = mcfMainController.subscriberManager) != null) {
                int sessionKey = remote.hashCode();
                ConcurrentHashMap rangings = subscriberManager.rangings;
                // The int key is autoboxed to an Integer for the lookup, which matches the
                // Integer.valueOf key used by remove below. The key is only the binder's hash
                // code, so a second callback binder with its own hash gets a separate entry.
                UwbBehavior uwbSubscriber = (UwbSubscriber) rangings.get(sessionKey);
                if (uwbSubscriber == null) {
                    // Error code 9 is the one this class raises whenever a session, device or
                    // argument is missing or in the wrong state.
                    UwbBehavior.raiseError(rangingCallbackProxy, 9);
                    stopped = false;
                } else {
                    // The map entry is removed before stopAll runs, so a later start from the same
                    // callback builds a new UwbSubscriber through computeIfAbsent, whatever
                    // stopAll returns.
                    rangings.remove(Integer.valueOf(sessionKey));
                    // The method's result follows this boolean alone. For example, stopAll
                    // returning false still leaves the entry removed, yet the caller gets -1.
                    stopped = uwbSubscriber.stopAll(rangingCallbackProxy);
                }
                Logger.event("McfMainController", "stopSubscriberRanging",
                        "(McfUwb) cb = " + hashCode + ", ret = " + stopped);
            } else {
                // The unavailable branch is taken when ranging is off or no subscriber manager
                // exists; both cases share this log and the status notification below.
                Logger.notice("McfMainController", "stopSubscriberRanging",
                        "(McfUwb) cb = " + hashCode + ", Not available");
                // Tells the client about the ranging status through its callback, so the -1
                // returned here also reaches the client asynchronously.
                McfMainController.notifyRangingStatus(rangingCallbackProxy);
                stopped = false;
            }
        } else {
            stopped = false;
        }
        // Maps the boolean to the integer convention used by every handler here: true becomes 0
        // and false becomes -1.
        return !stopped ? -1 : 0;
    }

    /**
     * Handles command 28. It hands the peer's UWB parameter bytes and result code to the
     * subscriber session that the same callback binder opened with command 25. The checks run in a
     * fixed order (callback, availability, address, session, payload), and each failure after the
     * availability check raises error 9 before the -1 is returned.
     */
    private final int receiveTargetUwbParam(int appId, Bundle bundle) {
        ConnectivityService connectivityService = this.controller;
        Logger.debug("DalleFenImpl", "registerSubsRangingCmdHandlers", "Subscriber - setTargetUwbParam");
        // Peer parameter bytes; when the key is absent this is null and the request is rejected
        // below.
        byte[] byteArray = bundle.getByteArray("rangingUwbParam");
        // Defaults to 0 when the key is absent; it is passed to setupSession unchanged and also
        // logged.
        int uwbResult = bundle.getInt("rangingUwbResult", 0);
        McfMainController mcfMainController = connectivityService.mainController;
        // The address is masked whenever it is logged, here and in the checks below.
        String deviceAddress = ConnectivityService.getDeviceAddress(bundle);
        RangingCallbackProxy rangingCallbackProxy = ConnectivityService.getRangingCallback(bundle);
        boolean received;
        if (rangingCallbackProxy != null) {
            IBinder remote = rangingCallbackProxy.remote;
            int hashCode = remote.hashCode();
            SubscriberManager subscriberManager;
            if (mcfMainController.isRangingAvailable() && (subscriberManager = mcfMainController.subscriberManager) != null) {
                // A null address is rejected before the session lookup, so setupSession never
                // receives a null address.
                if (deviceAddress == null) {
                    Logger.warn("SubscriberManager", "receiveTargetUwbParam", "null btAddress");
                    UwbBehavior.raiseError(rangingCallbackProxy, 9);
                    received = false;
                } else {
                    // Looks the session up without removing it, so the session stays registered
                    // for a later stop (command 27).
                    UwbSubscriber uwbSubscriber = (UwbSubscriber) subscriberManager.rangings.get(remote.hashCode());
                    if (uwbSubscriber == null) {
                        Logger.warn("SubscriberManager", "receiveTargetUwbParam",
                                "cannot find uwbSubscriber, btAddress=" + Logger.mask(deviceAddress));
                        UwbBehavior.raiseError(rangingCallbackProxy, 9);
                        received = false;
                    } else if (byteArray != null) {
                        // The result depends only on setupSession's boolean. For example, if a
                        // session exists, the address is set and the bytes are present but
                        // setupSession returns false, the method still returns -1.
                        received = uwbSubscriber.setupSession(rangingCallbackProxy, deviceAddress, byteArray, uwbResult);
                    } else {
                        Logger.warn("SubscriberManager", "receiveTargetUwbParam",
                                "encryptedData was null, btAddress=" + Logger.mask(deviceAddress));
                        UwbBehavior.raiseError(rangingCallbackProxy, 9);
                        received = false;
                    }
                }
                // The summary event is logged for every path that got past the availability check,
                // successful or not.
                Logger.event("McfMainController", "receiveTargetUwbParam",
                        "(McfUwb) cb = " + hashCode + ", btAddr = " + Logger.mask(deviceAddress)
                                + ", result = " + uwbResult + ", ret = " + received);
            } else {
                Logger.notice("McfMainController", "receiveTargetUwbParam",
                        "(McfUwb) cb = " + hashCode + ", Not available");
                // Same unavailable handling as command 27: log, notify the client's status
                // callback, and fail.
                McfMainController.notifyRangingStatus(rangingCallbackProxy);
                received = false;
            }
        } else {
            received = false;
        }
        // Applies the same true-to-0, false-to--1 mapping as the other ranging handlers.
        return !received ? -1 : 0;
    }

    /**
     * Command 10 starts a handover on the subscriber. Its Message carries appId in arg1,
     * connectionType in arg2 and the Bundle in obj. Every other id (23: commands 205 and 208) sends
     * the caster's handover response.
     */
    @Override
    public int handleMessage(Message message) {
        // Read once so that the switch and the forwarded call use the same id and controller.
        int command = this.commandId;
        ConnectivityService connectivityService = this.controller;
        // Only id 10 is handled inline. The result of every other id comes entirely from the
        // service's handover-response routine.
        switch (command) {
            case 10:
                {
                    Logger.debug("DalleFenImpl", "registerSubsHandoverCmdHandlers",
                            "Subscriber - startHandoverOnSubscriber ");
                    // The Message object must carry a Bundle; any other type fails this cast with
                    // a ClassCastException.
                    Bundle bundle = (Bundle) message.obj;
                    McfMainController mcfMainController = connectivityService.mainController;
                    int appId = message.arg1;
                    String deviceAddress = ConnectivityService.getDeviceAddress(bundle);
                    // Parsed before any state change, so a Bundle without handover contents ends
                    // the command with only an error log.
                    JSONObject contents = ConnectivityService.getKeyJsonContents(bundle);
                    int connectionType = message.arg2;
                    // Permission is judged from the incoming Message. A denial does not stop the
                    // device lookup; it only changes the result reported further down.
                    boolean hasPermission = connectivityService.hasWifiPermission(message);
                    // Every path of this case returns 0, so problems reach the client only through
                    // onHandoverResult and the callback events, not through the return value.
                    if (contents == null) {
                        Logger.error("McfMainController", "startHandoverOnSubscriber", "No contents to handover");
                    } else if (mcfMainController.subscriberManager != null && mcfMainController.getBleStatus()) {
                        Logger.event("McfMainController", "startHandoverOnSubscriber",
                                "appId(" + appId + ") , connectionType(" + connectionType + "), isPermissionGranted("
                                        + hasPermission + ")");
                        // Read again into a local so that the synchronized block and the calls
                        // inside it use the same manager object.
                        SubscriberManager subscriberManager = mcfMainController.subscriberManager;
                        // Holds the manager's monitor across the device lookup, the device updates
                        // and the handover start, so these steps do not interleave with any other
                        // code that synchronizes on the same manager.
                        synchronized (subscriberManager) {
                            // Looks up the most recent table entry for the address. A null address
                            // or an unknown one falls into the no-saved-device branch.
                            BleDeviceState savedDevice = subscriberManager.deviceManager.deviceTable.findLatestByAddress(deviceAddress);
                            if (savedDevice == null) {
                                Logger.warn("SubscriberManager", "startHandover", "No saved device");
                                // No real device exists, so a blank state object carrying the
                                // appId as its device class is passed to the listener; result 1
                                // therefore still identifies the requesting app.
                                BleDeviceState emptyDevice = new BleDeviceState();
                                emptyDevice.setDeviceClass(appId);
                                subscriberManager.connectionListener.onHandoverResult(emptyDevice, 1);
                            } else {
                                int bleSid;
                                // When BitUtils.isSingle accepts the appId, the SID is obtained by
                                // shifting. Otherwise the SID is the first value from
                                // BitUtils.bitsOf(appId) that shares a bit with the saved device's
                                // handle.
                                if (!BitUtils.isSingle(appId)) {
                                    // first service bit of the app id that the peer device also supports
                                    int serviceMask = savedDevice.handle;
                                    // The iterator's order decides which match wins. For example,
                                    // if bitsOf yielded 0x10000 and then 0x20000 and the handle
                                    // were 0x30000, the first value would be chosen.
                                    Iterator iterator = BitUtils.bitsOf(appId).iterator();
                                    // The loop ends either on a value that overlaps the handle, or
                                    // on exhaustion with bleSid set to 0, which marks "no shared
                                    // service".
                                    do {
                                        if (!iterator.hasNext()) {
                                            bleSid = 0;
                                            break;
                                        }
                                        // The value is unboxed from Integer; a null element would
                                        // throw a NullPointerException here.
                                        bleSid = (Integer) iterator.next();
                                    } while ((bleSid & serviceMask) == 0);
                                } else {
                                    // Moves the appId into the upper half of the int. For example
                                    // appId 0x1 gives 0x10000 and 0x4 gives 0x40000. Bits at
                                    // position 16 or above are shifted out, and a result of 0
                                    // takes the not-supported branch below.
                                    bleSid = appId << 16;
                                }
                                // A SID of 0 means the device advertises none of the app's
                                // services. The listener then gets result 1 with the device class
                                // set to the raw appId.
                                if (bleSid == 0) {
                                    Logger.warn("SubscriberManager", "startHandover",
                                            "Peer device does not have appId = " + appId);
                                    savedDevice.setDeviceClass(appId);
                                    subscriberManager.connectionListener.onHandoverResult(savedDevice, 1);
                                } else {
                                    Logger.info("SubscriberManager", "startHandover",
                                            "appId = " + appId + ", bleSID = 0x" + Integer.toHexString(bleSid)
                                                    + ", btAddress = " + Logger.mask(deviceAddress) + ", connectState ="
                                                    + savedDevice.rssi);
                                    // The resolved SID replaces the device class and the handover
                                    // state is reset to 0 before either outcome below, so a device
                                    // refused for permission also carries the new SID and the
                                    // reset state.
                                    savedDevice.setDeviceClass(bleSid);
                                    savedDevice.setHandoverState(0);
                                    // Without Wi-Fi permission the handover is not started and the
                                    // listener gets result 8 for the prepared device.
                                    if (!hasPermission) {
                                        Logger.warn("SubscriberManager", "startHandover", "Wifi permission denied");
                                        subscriberManager.connectionListener.onHandoverResult(savedDevice, 8);
                                    } else {
                                        // The device manager is told which device is handing over
                                        // before the state machine receives the start request.
                                        subscriberManager.deviceManager.startHandover(savedDevice.deviceId);
                                        HandoverMachine handoverMachine = subscriberManager.handoverManager;
                                        DataBundle dataBundle = new DataBundle(bleSid, "startHO", contents);
                                        // The machine's current state is read and called while its
                                        // monitor is held, so a concurrent state change cannot
                                        // swap currentState between the read and the call.
                                        synchronized (handoverMachine) {
                                            // The "startHO" bundle carries the resolved SID and
                                            // the parsed contents; the connection type from arg2
                                            // is passed along as is.
                                            handoverMachine.currentState.startHandover(savedDevice, dataBundle, connectionType);
                                        }
                                    }
                                }
                            }
                        }
                        // Runs after the synchronized block whatever its outcome, so subscribers
                        // get the handover-started event (code 7) and the caster is paused even
                        // when no device matched or permission was denied.
                        ConnectionController subscriberCallbacks = mcfMainController.subscriberCallbacks;
                        // A false return leads only to a lazy debug log; the handover path itself
                        // does not depend on it.
                        if (!subscriberCallbacks.forEachWithCode(appId, new CallbackEmitter(7))) {
                            Logger.debugLazy("SubscriberCallbackManager", "emitHandoverStarted",
                                    new LogMessageSupplier(appId, 16));
                        }
                        CasterManager casterManager = mcfMainController.casterManager;
                        // Pauses only once. A second start while already paused skips the updates,
                        // and command 12 resumes through resumeCasterOperation.
                        if (casterManager != null && !casterManager.isCasterPaused) {
                            Logger.info("CasterManager", "pauseCasterOperation", "");
                            casterManager.isCasterPaused = true;
                            // Both the manager flag and its handler's flag are set, so both agree
                            // that the caster is paused.
                            casterManager.casterHandler.paused = true;
                            // Scanning and advertising are both asked to update after the flags
                            // are set, so each update sees the paused state.
                            casterManager.requestScanningUpdate();
                            casterManager.requestAdvertisingUpdate();
                        }
                    } else {
                        Logger.error("McfMainController", "startHandoverOnSubscriber",
                                "need to check permission or bluetooth status");
                    }
                    // Reached by every path of command 10; failures were already reported through
                    // the listener or the logs.
                    return 0;
                }
            default:
                // Any id other than 10 is answered by the static handover-response routine with
                // this service and the original Message.
                return ConnectivityService.handleHandoverResponse(connectivityService, message);
        }
    }

    /**
     * Serves every Bundle-based command. appId identifies the calling app and is passed to the
     * controller or used to select callbacks. Each case returns 0 for success and -1 for failure,
     * and some cases always return 0.
     */
    @Override
    public int handleBundle(int appId, Bundle bundle) {
        ConnectivityService connectivityService = this.controller;
        // Ids 10 and 23 have no case here and, like any other unlisted id, fall to the default
        // branch.
        switch (this.commandId) {
            // Starts a subscriber scan. The first argument of parseDiscoveryResult is 0 here and
            // in every other call in this class.
            case 0:
                {
                    Logger.debug("DalleFenImpl", "registerSubsScanCmdHandlers", "Subscriber - startBackgroundDiscovery ");
                    // The controller's boolean is mapped to 0 or -1; no other state is touched in
                    // this class.
                    return connectivityService.mainController.startSubscriberScan(appId,
                            McfHelper.parseDiscoveryResult(0, bundle)) ? 0 : -1;
                }
            // Start and stop of the pilot advertise (commands 1 and 2) use the same parser, so
            // both receive the same kind of entry built from the Bundle.
            case 1:
                {
                    Logger.debug("DalleFenImpl", "registerSubsAdvCmdHandlers", "Subscriber - startSubscriberAdvertise ");
                    return connectivityService.mainController.startPilotAdvertise(appId,
                            McfHelper.parseDiscoveryCallback(bundle)) ? 0 : -1;
                }
            // The stop result is mapped the same way as the start in command 1.
            case 2:
                {
                    Logger.debug("DalleFenImpl", "registerSubsAdvCmdHandlers", "Subscriber - stopSubscriberAdvertise ");
                    return connectivityService.mainController.stopPilotAdvertise(appId,
                            McfHelper.parseDiscoveryCallback(bundle)) ? 0 : -1;
                }
            // Registers a response-advertise entry together with a pilot scan callback as a pair.
            // If the pilot registration fails, the response entry is unregistered again so neither
            // is left alone.
            case 3:
                {
                    McfMainController mcfMainController = connectivityService.mainController;
                    DiscoveryCallback discoveryCallback = McfHelper.parseDiscoveryResult(0, bundle);
                    AdvertiseEntry advertiseEntry = McfHelper.parseDiscoveryCallback(bundle);
                    CasterManager casterManager = mcfMainController.casterManager;
                    int result;
                    // Only a missing caster manager returns -1. Once it exists, the result is 0
                    // and the callback is told 0 whether or not the registrations took effect.
                    if (casterManager == null) {
                        Logger.error("McfMainController", "registerAdvertiseData", "mCasterManager is null");
                        result = -1;
                    } else {
                        // The legacy flag is set before register, so the stored entry already
                        // carries it.
                        advertiseEntry.legacy = true;
                        AdvertiseCallbackManager rspAdvertiser = casterManager.rspAdvertiser;
                        // When register returns false, the pilot callback is not registered at
                        // all, and nothing is undone because nothing was added.
                        if (rspAdvertiser.register(advertiseEntry)) {
                            CasterBleBehavior casterBehavior = casterManager.casterBehavior;
                            // The behavior is drained before the response state is set from the
                            // entry's code.
                            casterBehavior.drain();
                            casterBehavior.updateRspState(advertiseEntry.code);
                            // Only a successful pilot registration triggers a scanning update; the
                            // advertising side is not asked to update in this command.
                            if (casterManager.pilotAdvertiser.register(discoveryCallback)) {
                                Logger.event("CasterManager", "registerAdvertiseData",
                                        discoveryCallback + ", " + advertiseEntry);
                                casterManager.requestScanningUpdate();
                            } else {
                                // Rolls back the response entry so that no response entry stays
                                // registered without its pilot callback.
                                rspAdvertiser.unregister(advertiseEntry);
                            }
                        }
                        // Reports status 0 to the discovery callback on every path that had a
                        // caster manager.
                        discoveryCallback.notifyDiscoveryStarted(0);
                        result = 0;
                    }
                    return result;
                }
            // Updates the advertise data of a pair registered earlier by command 3. Both the
            // response entry and the pilot callback must already be found; otherwise the update is
            // ignored and -1 is returned.
            case 4:
                {
                    Logger.debug("DalleFenImpl", "registerCasterScanCmdHandlers", "Caster - updateAdvertiseData ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    DiscoveryCallback discoveryCallback = McfHelper.parseDiscoveryResult(0, bundle);
                    AdvertiseEntry advertiseEntry = McfHelper.parseDiscoveryCallback(bundle);
                    CasterManager casterManager = mcfMainController.casterManager;
                    if (casterManager != null) {
                        AdvertiseCallbackManager rspAdvertiser = casterManager.rspAdvertiser;
                        // The lookup uses the new entry parsed from the Bundle, so find has to
                        // match it to the stored entry before anything changes.
                        if (rspAdvertiser.find(advertiseEntry) == null) {
                            Logger.verbose("CasterManager", "updateAdvertiseData", "can not find advCallback, stop ignored");
                        } else if (casterManager.pilotAdvertiser.find(discoveryCallback) == null) {
                            Logger.verbose("CasterManager", "updateAdvertiseData", "can not find scanCallback, update ignored");
                        } else {
                            // The legacy flag is set before updateCallback, as in command 3.
                            advertiseEntry.legacy = true;
                            // Returns 0 only when updateCallback reports true; all other paths end
                            // at the -1 below.
                            if (rspAdvertiser.updateCallback(advertiseEntry)) {
                                JSONObject json = advertiseEntry.request.json;
                                CasterBleBehavior casterBehavior = casterManager.casterBehavior;
                                // The behavior is drained only when the request carries JSON,
                                // while the response state is always updated from the code.
                                if (json != null) {
                                    casterBehavior.drain();
                                }
                                casterBehavior.updateRspState(advertiseEntry.code);
                                Logger.event("CasterManager", "updateAdvertiseData", "adv:" + advertiseEntry);
                                // After the update only advertising is refreshed; scanning is left
                                // as it was.
                                casterManager.requestAdvertisingUpdate();
                                return 0;
                            }
                        }
                    }
                    // Shared failure exit for a missing manager, an unknown entry or a failed
                    // update; no callback is notified on these paths.
                    return -1;
                }
            // Unregisters the pair set up by command 3. Each half is removed in one of two ways,
            // chosen by the type of callback the caller supplied.
            case 5:
                {
                    Logger.debug("DalleFenImpl", "registerCasterScanCmdHandlers", "Caster - unregisterAdvertiseData ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    DiscoveryCallback discoveryCallback = McfHelper.parseDiscoveryResult(0, bundle);
                    CallbackEntry callbackEntry = McfHelper.parseDiscoveryCallback(bundle);
                    CasterManager casterManager = mcfMainController.casterManager;
                    int result;
                    if (casterManager == null) {
                        Logger.error("McfMainController", "unregisterAdvertiseData", "mCasterManager is null");
                        result = -1;
                    } else {
                        // A binder-interface target names one specific registration, so only that
                        // entry is removed. Any other target is handled by code, which reaches
                        // every entry sharing that code.
                        boolean isBinderCallback = callbackEntry.target instanceof IInterface;
                        AdvertiseCallbackManager rspAdvertiser = casterManager.rspAdvertiser;
                        if (isBinderCallback) {
                            // find returns the stored entry, which is unregistered in place of the
                            // parsed one.
                            AdvertiseEntry advertiseEntry = (AdvertiseEntry) rspAdvertiser.find(callbackEntry);
                            if (advertiseEntry == null) {
                                Logger.event("CasterManager", "unregisterAdvertiseData",
                                        "can not find advCallback, unregister ignored");
                            } else {
                                // Advertising is refreshed only when unregister reports a change.
                                if (rspAdvertiser.unregister(advertiseEntry)) {
                                    casterManager.requestAdvertisingUpdate();
                                }
                                Logger.event("CasterManager", "unregisterAdvertiseData",
                                        "stop adv, bleSID from cb(0x" + Integer.toHexString(advertiseEntry.code) + ")");
                            }
                        } else {
                            // For targets that are not binder interfaces, the consumer is applied
                            // to each response entry whose code matches; the trailing 0 is passed
                            // unchanged to CasterActionConsumer.
                            CasterActionConsumer stopAction = new CasterActionConsumer(casterManager, callbackEntry, 0);
                            rspAdvertiser.forEachWithCode(callbackEntry.code, stopAction);
                        }
                        // The scan half is split the same way: a CallbackInterface target removes
                        // one callback, any other target removes by code.
                        boolean isClientCallback = discoveryCallback.target instanceof CallbackInterface;
                        FilteredScanManager pilotAdvertiser = casterManager.pilotAdvertiser;
                        // Read before either path, so the by-code path and the log use the parsed
                        // callback's code.
                        int bleSid = discoveryCallback.code;
                        if (isClientCallback) {
                            if ((DiscoveryCallback) pilotAdvertiser.find(discoveryCallback) == null) {
                                Logger.event("CasterManager", "unregisterAdvertiseData",
                                        "can not find scanCallback, unregister ignored");
                            } else {
                                if (pilotAdvertiser.unregister(discoveryCallback)) {
                                    casterManager.requestScanningUpdate();
                                }
                                Logger.event("CasterManager", "unregisterAdvertiseData",
                                        "stop scan, bleSID from cb(0x" + Integer.toHexString(bleSid) + ")");
                            }
                        } else {
                            // Mode 0 is passed to CasterStopConsumer here, while command 16 passes
                            // 1 for the advertise side.
                            pilotAdvertiser.forEachWithCode(bleSid, new CasterStopConsumer(casterManager, bleSid, 0));
                        }
                        // Once a caster manager exists, the stop is reported with status 0 and 0
                        // is returned, even when nothing matched.
                        discoveryCallback.notifyDiscoveryStopped(0);
                        result = 0;
                    }
                    return result;
                }
            // Starts a caster scan by registering the pilot callback. A scan mode of -1 is
            // refused, and a code that BitUtils.isValidCode accepts counts as started without any
            // registration.
            case 6:
                {
                    Logger.debug("DalleFenImpl", "registerCasterScanCmdHandlers", "Caster - startScan ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    DiscoveryCallback discoveryCallback = McfHelper.parseDiscoveryResult(0, bundle);
                    CasterManager casterManager = mcfMainController.casterManager;
                    int started;
                    if (casterManager != null) {
                        // The log calls the -1 scan mode NO_SCAN; such a request is refused with
                        // started 0.
                        if (discoveryCallback.scanSettings.scanMode != -1) {
                            // The registration branch runs only when isValidCode rejects the code.
                            if (!BitUtils.isValidCode(discoveryCallback.code)) {
                                // A failed registration gives started 0 without a scanning update.
                                if (!casterManager.pilotAdvertiser.register(discoveryCallback)) {
                                    started = 0;
                                } else {
                                    Logger.event("CasterManager", "startScan", discoveryCallback.toString());
                                    casterManager.requestScanningUpdate();
                                    started = 1;
                                }
                            } else {
                                // This path registers nothing and requests no update, yet reports
                                // success.
                                started = 1;
                            }
                        } else {
                            Logger.info("CasterManager", "startScan", "NO_SCAN callback");
                            started = 0;
                        }
                    } else {
                        started = 0;
                    }
                    // started ^ 1 flips 1 to 0 and 0 to 1, so the callback gets 0 on success and 1
                    // on failure, the opposite of the started flag.
                    discoveryCallback.notifyDiscoveryStarted(started ^ 1);
                    // Returns 0 when started is 1 and -1 when it is 0.
                    return started != 0 ? 0 : -1;
                }
            // Stops a caster scan, the reverse of command 6. Codes that isValidCode accepts are
            // treated as already stopped, and the callback always gets status 0.
            case 7:
                {
                    Logger.debug("DalleFenImpl", "registerCasterScanCmdHandlers", "Caster - stopScan ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    DiscoveryCallback discoveryCallback = McfHelper.parseDiscoveryResult(0, bundle);
                    CasterManager casterManager = mcfMainController.casterManager;
                    int stopped;
                    if (casterManager != null) {
                        // Mirrors command 6: a code that isValidCode rejects is looked up and
                        // removed from the pilot registry.
                        if (!BitUtils.isValidCode(discoveryCallback.code)) {
                            FilteredScanManager pilotAdvertiser = casterManager.pilotAdvertiser;
                            // The stored entry is kept so that the log shows its code rather than
                            // the parsed one.
                            CallbackEntry found = (DiscoveryCallback) pilotAdvertiser.find(discoveryCallback);
                            if (found == null) {
                                Logger.event("CasterManager", "stopScan", "can not find deviceCallback, stop ignored");
                                stopped = 0;
                            } else {
                                // Scanning is refreshed only when unregister reports a change, yet
                                // stopped is set to 1 either way.
                                if (pilotAdvertiser.unregister(discoveryCallback)) {
                                    casterManager.requestScanningUpdate();
                                }
                                Logger.event("CasterManager", "stopScan", "bleSID = 0x" + Integer.toHexString(found.code));
                                stopped = 1;
                            }
                        } else {
                            // Counts as stopped without touching any registry, matching the start
                            // path that registered nothing.
                            stopped = 1;
                        }
                    } else {
                        stopped = 0;
                    }
                    // The callback is told 0 even when the result is -1, for example when no
                    // caster manager exists.
                    discoveryCallback.notifyDiscoveryStopped(0);
                    return stopped != 0 ? 0 : -1;
                }
            // Registers the caller's caster callback with the controller under appId and returns 0
            // on every path.
            case 8:
                {
                    ICasterCallback casterCallback = null;
                    Logger.debug("DalleFenImpl", "registerCasterRegiCmdHandlers", "Caster - registerCasterCallback ");
                    // The binder under the "callback" key may be absent; in that case the entry
                    // gets a placeholder target further down.
                    IBinder binder = bundle.getBinder("callback");
                    int stubCode = CasterCallbackStub.TRANSACTION_ID;
                    if (binder != null) {
                        // The descriptor is the caster callback interface token. A non-null local
                        // interface means the binder lives in this process and can be used
                        // directly.
                        IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mcf.ICasterCallback");
                        // The instanceof test also covers the null case, so the explicit null
                        // check only adds clarity.
                        if (localInterface != null && localInterface instanceof ICasterCallback) {
                            casterCallback = (ICasterCallback) localInterface;
                        } else {
                            // A binder from another process, or a local object of another type, is
                            // wrapped in a proxy whose remote field is the binder.
                            CasterCallbackProxy casterCallbackProxy = new CasterCallbackProxy();
                            casterCallback = casterCallbackProxy;
                            casterCallbackProxy.remote = binder;
                        }
                    }
                    CallbackEntry callbackEntry;
                    // With no binder the target becomes a new Object, so each such entry has its
                    // own identity and never matches another.
                    if (casterCallback != null) {
                        callbackEntry = new CallbackEntry(appId, casterCallback);
                    } else {
                        // The placeholder keeps CallbackEntry's target non-null.
                        Object placeholder = new Object();
                        callbackEntry = new CallbackEntry(appId, placeholder);
                    }
                    McfMainController mcfMainController = connectivityService.mainController;
                    // Handler2 receives the controller and kind 2; command 13 passes kind 3 for
                    // subscribers.
                    Handler2 task = new Handler2(mcfMainController, 2);
                    // The "Caster" label is passed with the caster callback registry; command 13
                    // passes the subscriber registry with "Subscriber".
                    mcfMainController.registerCallback(mcfMainController.casterCallbacks, callbackEntry, task, "Caster");
                    return 0;
                }
            // Unregisters a caster callback. The callback is resolved exactly as in command 8, so
            // the entry given to destroyCaster is built the same way as the one command 8
            // registered.
            case 9:
                {
                    ICasterCallback casterCallback = null;
                    Logger.debug("DalleFenImpl", "registerCasterRegiCmdHandlers", "Caster - unregisterCasterCallback ");
                    IBinder binder = bundle.getBinder("callback");
                    int stubCode = CasterCallbackStub.TRANSACTION_ID;
                    if (binder != null) {
                        IInterface localInterface = binder.queryLocalInterface("com.samsung.android.mcf.ICasterCallback");
                        if (localInterface != null && localInterface instanceof ICasterCallback) {
                            casterCallback = (ICasterCallback) localInterface;
                        } else {
                            CasterCallbackProxy casterCallbackProxy = new CasterCallbackProxy();
                            casterCallback = casterCallbackProxy;
                            casterCallbackProxy.remote = binder;
                        }
                    }
                    CallbackEntry callbackEntry;
                    if (casterCallback != null) {
                        // The same placeholder rule as command 8 applies when no binder was
                        // supplied.
                        callbackEntry = new CallbackEntry(appId, casterCallback);
                    } else {
                        Object placeholder = new Object();
                        callbackEntry = new CallbackEntry(appId, placeholder);
                    }
                    // The result of destroyCaster is not checked; the command returns 0.
                    connectivityService.mainController.destroyCaster(appId, callbackEntry);
                    return 0;
                }
            // Stops the subscriber scan for the parsed callback. The true flag is passed to
            // stopSubscriberScan unchanged, and the command always returns 0.
            case 11:
                {
                    Logger.debug("DalleFenImpl", "registerSubsScanCmdHandlers", "Subscriber - stopBackgroundDiscovery ");
                    connectivityService.mainController.stopSubscriberScan(appId, McfHelper.parseDiscoveryResult(0, bundle), true);
                    return 0;
                }
            // Stops a subscriber handover and undoes the caster pause applied by command 10. It
            // always returns 0, even when the manager is missing or BLE is off.
            case 12:
                {
                    Logger.debug("DalleFenImpl", "registerSubsHandoverCmdHandlers",
                            "Subscriber - stopHandoverOnSubscriber ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    ConnectivityService.getDeviceAddress(bundle);
                    // The same gate as command 10: a subscriber manager must exist and BLE status
                    // must be true.
                    if (mcfMainController.subscriberManager != null && mcfMainController.getBleStatus()) {
                        Logger.event("McfMainController", "stopHandoverOnSubscriber", "appId(" + appId + ")");
                        // stopHandover takes no arguments, so it ends whatever handover the
                        // subscriber manager is running, not one tied to an app.
                        mcfMainController.subscriberManager.stopHandover();
                        ConnectionController subscriberCallbacks = mcfMainController.subscriberCallbacks;
                        // Emits code 5 to the subscriber callbacks of appId; a false return only
                        // adds a debug log.
                        if (!subscriberCallbacks.forEachWithCode(appId, new CallbackEmitter(5))) {
                            Logger.debugLazy("SubscriberCallbackManager", "emitHandoverStopped",
                                    new LogMessageSupplier(appId, 8));
                        }
                        // Resumes the caster only if a caster manager exists;
                        // resumeCasterOperation is the counterpart of the inline pause in command
                        // 10.
                        CasterManager casterManager = mcfMainController.casterManager;
                        if (casterManager != null) {
                            casterManager.resumeCasterOperation();
                        }
                    } else {
                        Logger.error("McfMainController", "stopHandoverOnSubscriber",
                                "need to check permission or bluetooth status");
                    }
                    return 0;
                }
            // Registers a subscriber callback parsed from appId and the Bundle; always returns 0.
            case 13:
                {
                    Logger.debug("DalleFenImpl", "registerSubsRegiCmdHandlers", "Subscriber - registerSubscribeCallback ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    // parseSubscribeCallback receives the appId as well as the Bundle, unlike the
                    // discovery parsers.
                    CallbackEntry callbackEntry = McfHelper.parseSubscribeCallback(appId, bundle);
                    // Kind 3 selects the subscriber variant of Handler2, as kind 2 does for
                    // casters in command 8.
                    Handler2 task = new Handler2(mcfMainController, 3);
                    mcfMainController.registerCallback(mcfMainController.subscriberCallbacks, callbackEntry, task,
                            "Subscriber");
                    return 0;
                }
            // Destroys the subscriber for appId with a callback parsed the same way as in command
            // 13, so the two commands get the same kind of entry.
            case 14:
                {
                    Logger.debug("DalleFenImpl", "registerSubsRegiCmdHandlers", "Subscriber - unregisterSubscribeCallback ");
                    // The controller's result is not checked; the command returns 0.
                    connectivityService.mainController.destroySubscriber(appId,
                            McfHelper.parseSubscribeCallback(appId, bundle));
                    return 0;
                }
            // Starts caster advertising. With no target address the entry is registered for
            // broadcast. With a target address the data is first sent to that device over the BLE
            // server, and registration is the fallback when the send does not happen.
            case 15:
                {
                    Logger.debug("DalleFenImpl", "registerCasterAdvCmdHandlers", "Caster - startAdvertise ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    AdvertiseEntry advertiseEntry = McfHelper.parseDiscoveryCallback(bundle);
                    int started;
                    // Needs a caster manager and BLE status true; otherwise -1 is returned and no
                    // callback is notified.
                    if (mcfMainController.casterManager != null && mcfMainController.getBleStatus()) {
                        CasterManager casterManager = mcfMainController.casterManager;
                        Logger.event("CasterManager", "startAdvertise", advertiseEntry.toString());
                        // The advertise request carries both the optional target address and the
                        // JSON payload used for the unicast path.
                        AdvertiseData2 request = advertiseEntry.request;
                        String targetAddress = request.deviceAddress;
                        AdvertiseCallbackManager rspAdvertiser = casterManager.rspAdvertiser;
                        CasterBleBehavior casterBehavior = casterManager.casterBehavior;
                        // A null target address means plain advertising: register, drain, then
                        // refresh.
                        if (targetAddress == null) {
                            // Draining and the advertising refresh happen only after a successful
                            // registration.
                            if (rspAdvertiser.register(advertiseEntry)) {
                                casterBehavior.drain();
                                casterManager.requestAdvertisingUpdate();
                                started = 1;
                            } else {
                                started = 0;
                            }
                        } else {
                            // A targeted request without JSON is rejected here, and no fallback
                            // registration is tried.
                            JSONObject json = request.json;
                            if (json == null) {
                                Logger.error("CasterManager", "startAdvertise", "Invalid parameter");
                                started = 0;
                            } else {
                                // The entry's code is used both as the DataBundle SID and, after
                                // the check below, as the send SID.
                                int bleSid = advertiseEntry.code;
                                // The "C:UniCast" bundle wraps the request JSON with the SID for
                                // the direct send.
                                DataBundle dataBundle = new DataBundle(bleSid, "C:UniCast", json);
                                // Each failed check below sets sent to false and so leads to the
                                // fallback registration, not to an immediate failure.
                                BleDeviceState device = casterBehavior.getDeviceByAddress(targetAddress);
                                boolean sent;
                                // An unknown address is logged only as info, since the fallback
                                // still runs.
                                if (device == null) {
                                    Logger.info(casterBehavior.tag, "sendTargetResponse",
                                            "No matching device of address = " + Logger.mask(targetAddress));
                                    sent = false;
                                } else if (device.device == null) {
                                    Logger.error(casterBehavior.tag, "sendTargetResponse",
                                            "bluetoothDevice is not set on baseDevice " + device.deviceId);
                                    sent = false;
                                } else if (device.connected && device.rssi == 2) {
                                    String tag = casterBehavior.tag;
                                    Logger.info(tag, "sendTargetResponse",
                                            "bleSID = 0x" + Integer.toHexString(bleSid) + ", "
                                                    + Logger.hex(dataBundle.toEncodedBytes(bleSid)));
                                    BluetoothDevice bluetoothDevice = device.device;
                                    // When isValidCode accepts the SID, the send uses 32768
                                    // instead of the SID; otherwise the SID is used unchanged.
                                    int targetSid = BitUtils.isValidCode(bleSid) ? 32768 : bleSid;
                                    // The two trailing nulls are passed to
                                    // sendAdditionalInfoPartial unchanged; its boolean result
                                    // decides whether the fallback runs.
                                    sent = casterBehavior.bleServer.sendAdditionalInfoPartial(bluetoothDevice, targetSid, dataBundle, null, null);
                                } else {
                                    String tag = casterBehavior.tag;
                                    BleHelpers.logAppend(new StringBuilder("Target device is not ready. bAuth = ")
                                            .append(device.connected).append(", bConnSt = "),
                                            device.rssi, tag, "sendTargetResponse");
                                    sent = false;
                                }
                                // A successful direct send counts as started without registering
                                // an advertise entry.
                                if (sent) {
                                    started = 1;
                                } else {
                                    Logger.info("CasterManager", "startAdvertise", "Fallback to target advertise");
                                    // Fallback: the entry is registered as if no target had been
                                    // given, so the data is still advertised.
                                    if (rspAdvertiser.register(advertiseEntry)) {
                                        casterBehavior.drain();
                                        casterManager.requestAdvertisingUpdate();
                                        started = 1;
                                    } else {
                                        started = 0;
                                    }
                                }
                            }
                        }
                        // Result-type callbacks are told directly, with started ^ 1 (0 on success,
                        // 1 on failure); any other target gets the status through the app's caster
                        // callbacks.
                        if (advertiseEntry.target instanceof AdvertiseResultType) {
                            advertiseEntry.notifyStarted(started ^ 1);
                        } else {
                            ConnectionController casterCallbacks = mcfMainController.casterCallbacks;
                            // StatusEmitter carries started ^ 1 and 0; a false return from
                            // forEachWithCode only adds a debug log.
                            if (!casterCallbacks.forEachWithCode(appId, new StatusEmitter(started ^ 1, 0))) {
                                Logger.debugLazy("CasterCallbackManager", "emitAdvertiseStarted",
                                        new LogMessageSupplier(appId, 3));
                            }
                        }
                    } else {
                        // BLE off or no manager gives -1 with no callback notification, unlike the
                        // start path above.
                        Logger.error("McfMainController", "startAdvertise", "need to check permission or bluetooth status");
                        started = 0;
                    }
                    return started != 0 ? 0 : -1;
                }
            // Stops caster advertising. A result-type callback removes its one stored entry; any
            // other target stops every response entry with the parsed code through
            // CasterStopConsumer.
            case 16:
                {
                    Logger.debug("DalleFenImpl", "registerCasterAdvCmdHandlers", "Caster - stopAdvertise ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    AdvertiseEntry advertiseEntry = McfHelper.parseDiscoveryCallback(bundle);
                    boolean stopped;
                    if (mcfMainController.casterManager != null && mcfMainController.getBleStatus()) {
                        CasterManager casterManager = mcfMainController.casterManager;
                        // The callback type is tested once and used twice: to pick the removal
                        // method and to pick how the stop is reported.
                        boolean isResultCallback = advertiseEntry.target instanceof AdvertiseResultType;
                        AdvertiseCallbackManager rspAdvertiser = casterManager.rspAdvertiser;
                        // Removes the entry that find returns, so the stored registration is the
                        // one unregistered.
                        if (isResultCallback) {
                            AdvertiseEntry found = (AdvertiseEntry) rspAdvertiser.find(advertiseEntry);
                            if (found == null) {
                                Logger.event("CasterManager", "stopAdvertise", "can not find advCallback, stop ignored");
                                stopped = false;
                            } else {
                                // Advertising is refreshed only when unregister reports a change,
                                // while stopped is true whenever the entry was found.
                                if (rspAdvertiser.unregister(found)) {
                                    casterManager.requestAdvertisingUpdate();
                                }
                                Logger.event("CasterManager", "stopAdvertise",
                                        "bleSID from cb(0x" + Integer.toHexString(found.code) + ")");
                                stopped = true;
                            }
                        } else {
                            // Mode 1 is passed to CasterStopConsumer, as opposed to the 0 used by
                            // command 5.
                            int bleSid = advertiseEntry.code;
                            stopped = rspAdvertiser.forEachWithCode(bleSid, new CasterStopConsumer(casterManager, bleSid, 1));
                        }
                        // The stop is reported with status 0, or through the app's caster
                        // callbacks with code 4, even when stopped is false.
                        if (isResultCallback) {
                            advertiseEntry.notifyStopped(0);
                        } else {
                            ConnectionController casterCallbacks = mcfMainController.casterCallbacks;
                            if (!casterCallbacks.forEachWithCode(appId, new CallbackEmitter(4))) {
                                Logger.debugLazy("CasterCallbackManager", "emitAdvertiseStopped",
                                        new LogMessageSupplier(appId, 2));
                            }
                        }
                    } else {
                        Logger.error("McfMainController", "stopAdvertise", "need to check permission or bluetooth status");
                        stopped = false;
                    }
                    // Only the removal outcome decides the result; the notification above does not
                    // change it.
                    return stopped ? 0 : -1;
                }
            // Starts UWB ranging on the caster. A UwbCaster is found or created under the callback
            // binder's hash; only a session in state 0 is started, by taking the callback and
            // config, moving to state 1 and opening its GATT payload channel.
            case 17:
                {
                    Logger.debug("DalleFenImpl", "registerCasterRangingCmdHandlers", "Caster - startCasterRanging");
                    McfMainController mcfMainController = connectivityService.mainController;
                    // The service id defaults to 0 and is used only when computeIfAbsent creates a
                    // new caster.
                    int serviceId = bundle.getInt("serviceID", 0);
                    RangingCallbackProxy rangingCallbackProxy = ConnectivityService.getRangingCallback(bundle);
                    // Built from the same Bundle; it becomes the caster's config only when the
                    // start proceeds.
                    RangingData rangingData = new RangingData(bundle);
                    boolean started;
                    if (rangingCallbackProxy != null) {
                        IBinder remote = rangingCallbackProxy.remote;
                        int hashCode = remote.hashCode();
                        // Needs a caster manager and ranging availability; otherwise the client's
                        // status callback is notified and -1 is returned.
                        if (mcfMainController.casterManager != null && mcfMainController.isRangingAvailable()) {
                            CasterManager casterManager = mcfMainController.casterManager;
                            int sessionKey = remote.hashCode();
                            // computeIfAbsent reuses an existing caster for the same key, so a
                            // repeated start with the same callback finds the earlier caster, now
                            // no longer in state 0, and is rejected.
                            UwbCaster uwbCaster = (UwbCaster) casterManager.sessions.computeIfAbsent(sessionKey,
                                    new RangingFactory(serviceId, 0, casterManager));
                            // Only state 0 may start; the warning logs this as not UNREGISTERED.
                            if (uwbCaster.state == 0) {
                                uwbCaster.callback = rangingCallbackProxy;
                                uwbCaster.config = rangingData;
                                // A fresh dispatcher is built on every start, but it is installed
                                // only when none is stored yet.
                                CallbackDispatcher callbackDispatcher = new CallbackDispatcher(uwbCaster, 0);
                                // The state moves to 1 before the GATT channel starts, so
                                // callbacks raised while it starts see state 1.
                                uwbCaster.setState(1);
                                PayloadCallback gatt = uwbCaster.gatt;
                                gatt.onStart();
                                // The first dispatcher stays installed across repeated starts;
                                // later ones are dropped.
                                if (uwbCaster.dispatcher == null) {
                                    uwbCaster.dispatcher = callbackDispatcher;
                                }
                                // The installed dispatcher, not the one just built, is passed to
                                // onRemoved.
                                gatt.onRemoved(uwbCaster.dispatcher);
                                started = true;
                            } else {
                                // A rejected start leaves the caster in the map with its current
                                // state unchanged.
                                Logger.warn("UwbCaster", "startOob", "Not UNREGISTERED state. current = " + uwbCaster.describeState());
                                UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                started = false;
                            }
                            Logger.event("McfMainController", "startCasterRanging",
                                    "(McfUwb) cb = " + hashCode + ", ret = " + started);
                        } else {
                            Logger.notice("McfMainController", "startCasterRanging",
                                    "(McfUwb) cb = " + hashCode + ", Not available");
                            McfMainController.notifyRangingStatus(rangingCallbackProxy);
                            started = false;
                        }
                    } else {
                        started = false;
                    }
                    // Maps the boolean to 0 or -1 in the same way as the other ranging handlers.
                    return started ? 0 : -1;
                }
            // Reads the antenna pair selection, the callback and the address, then reports it
            // unsupported; this command always returns -1 and nothing else is changed.
            case 18:
                {
                    Logger.debug("DalleFenImpl", "registerCasterRangingCmdHandlers",
                            "Caster - setCasterAntennaPairSelection");
                    bundle.getInt("rangingAntennaPairSelection");
                    ConnectivityService.getRangingCallback(bundle);
                    ConnectivityService.getDeviceAddress(bundle);
                    // The values read above are discarded; the debug log is the only effect.
                    Logger.debug("McfMainController", "setCasterAntennaPairSelection", "Not Supported");
                    return -1;
                }
            // Stops caster ranging and mirrors command 27 on the caster side: the session is
            // removed from the map before stopAll, and the result follows stopAll.
            case 19:
                {
                    Logger.debug("DalleFenImpl", "registerCasterRangingCmdHandlers", "Caster - stopCasterRanging");
                    McfMainController mcfMainController = connectivityService.mainController;
                    RangingCallbackProxy rangingCallbackProxy = ConnectivityService.getRangingCallback(bundle);
                    boolean stopped;
                    if (rangingCallbackProxy != null) {
                        IBinder remote = rangingCallbackProxy.remote;
                        int hashCode = remote.hashCode();
                        if (mcfMainController.casterManager != null && mcfMainController.isRangingAvailable()) {
                            CasterManager casterManager = mcfMainController.casterManager;
                            int sessionKey = remote.hashCode();
                            ConcurrentHashMap sessions = casterManager.sessions;
                            // Same Integer-keyed lookup as command 27, using the binder's hash as
                            // the key.
                            UwbBehavior uwbCaster = (UwbCaster) sessions.get(sessionKey);
                            if (uwbCaster == null) {
                                UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                stopped = false;
                            } else {
                                // Removal comes first, so a later command 17 with the same
                                // callback creates a new caster through computeIfAbsent.
                                sessions.remove(Integer.valueOf(sessionKey));
                                stopped = uwbCaster.stopAll(rangingCallbackProxy);
                            }
                            Logger.event("McfMainController", "stopCasterRanging",
                                    "(McfUwb) cb = " + hashCode + ", ret = " + stopped);
                        } else {
                            Logger.notice("McfMainController", "stopCasterRanging",
                                    "(McfUwb) cb = " + hashCode + ", Not available");
                            McfMainController.notifyRangingStatus(rangingCallbackProxy);
                            stopped = false;
                        }
                    } else {
                        stopped = false;
                    }
                    return stopped ? 0 : -1;
                }
            // Confirms or declines a caster ranging request from a peer. The caster must be in
            // state 2 with a pending packet. The stored config bytes are applied to the peer's
            // session, a reply built from the outcome is sent back over GATT, and the session is
            // released whenever it is not ready.
            case 20:
                {
                    Logger.debug("DalleFenImpl", "registerCasterRangingCmdHandlers", "Caster - confirmCasterRanging");
                    McfMainController mcfMainController = connectivityService.mainController;
                    RangingCallbackProxy rangingCallbackProxy = ConnectivityService.getRangingCallback(bundle);
                    String deviceAddress = ConnectivityService.getDeviceAddress(bundle);
                    // getBoolean yields false when the key is absent, which is handled as a
                    // decline.
                    boolean confirm = bundle.getBoolean("confirm");
                    boolean confirmed;
                    if (rangingCallbackProxy != null) {
                        IBinder remote = rangingCallbackProxy.remote;
                        int hashCode = remote.hashCode();
                        if (mcfMainController.casterManager != null && mcfMainController.isRangingAvailable()) {
                            CasterManager casterManager = mcfMainController.casterManager;
                            // The session key is the callback binder's hash, so this command must
                            // use the same callback as the command 17 that created the caster.
                            UwbCaster uwbCaster = (UwbCaster) casterManager.sessions.get(remote.hashCode());
                            if (uwbCaster == null) {
                                UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                confirmed = false;
                            } else {
                                // The caster behavior resolves the address to a device; the
                                // device's own address is then used to find the UWB session.
                                BleDeviceState device = casterManager.casterBehavior.getDeviceByAddress(deviceAddress);
                                if (device == null) {
                                    Logger.warn("CasterManager", "confirmRanging", "Not found device=" + Logger.mask(deviceAddress));
                                    UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                    confirmed = false;
                                } else if (uwbCaster.state == 2 && uwbCaster.lastPacket != null) {
                                    // The device's address, not the raw argument, keys the
                                    // caster's per-peer session map.
                                    String bleAddress = device.getDeviceAddress();
                                    // A missing session raises error 9 without sending any reply.
                                    UwbSession uwbSession = (UwbSession) uwbCaster.sessions.get(bleAddress);
                                    if (uwbSession == null) {
                                        Logger.error("UwbCaster", "confirm", "session not found bleAddress=" + Logger.mask(bleAddress));
                                        UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                        confirmed = false;
                                    } else {
                                        byte[] configBytes = uwbCaster.configBytes;
                                        UwbConfig uwbConfig = uwbSession.config;
                                        // The stored config bytes are applied to the session's
                                        // config before the reply is built.
                                        uwbConfig.applyReceived(configBytes);
                                        Logger.debugLazy("UwbCaster", "confirm", new DecodedSessionMessage(uwbSession, 0));
                                        int sessionReady;
                                        // Only a positive confirm tries session setup; a decline
                                        // goes straight to a not-ready reply.
                                        if (confirm) {
                                            // A successful setup moves the caster to state 3 and
                                            // marks the reply ready.
                                            if (uwbSession.setup()) {
                                                uwbCaster.setState(3);
                                                Logger.debugLazy("UwbCaster", "confirm", new RangingStartMessage(uwbCaster, 0));
                                                sessionReady = 1;
                                            } else {
                                                Logger.error("UwbCaster", "confirm", "uwb session setup fail");
                                                sessionReady = 0;
                                            }
                                        } else {
                                            // A decline is logged lazily with LogMessage(3) and
                                            // leaves the session not ready.
                                            Logger.debugLazy("UwbCaster", "confirm", new LogMessage(3));
                                            sessionReady = 0;
                                        }
                                        // The reply built from the ready flag replaces the stored
                                        // config bytes and is also kept locally for the packet.
                                        byte[] response = uwbCaster.configBytes = uwbConfig.buildMessage((byte) sessionReady);
                                        PayloadHolder lastPacket = uwbCaster.lastPacket;
                                        // The pending packet is reused: its content becomes its
                                        // data and the reply becomes its signature before it is
                                        // sent again.
                                        lastPacket.data = lastPacket.content;
                                        lastPacket.signature = response;
                                        // onFilter reports whether the reply was sent; a false
                                        // result leads to release with error 7.
                                        if (uwbCaster.gatt.onFilter(lastPacket)) {
                                            // A not-ready session is released after its reply is
                                            // sent, for a decline as well as for a failed setup.
                                            if (sessionReady != 1) {
                                                uwbCaster.releaseSession(null, bleAddress);
                                            }
                                            // Three outcomes: confirm with setup done gives true;
                                            // decline gives true, since sessionReady 0 with
                                            // confirm false passes this test; confirm with setup
                                            // failed gives false and error 6.
                                            if (confirm && sessionReady == 0) {
                                                confirmed = false;
                                            } else {
                                                confirmed = true;
                                            }
                                            // Error 6 is raised only for a failed setup after a
                                            // positive confirm.
                                            if (!confirmed) {
                                                UwbBehavior.raiseError(rangingCallbackProxy, 6);
                                            }
                                            Logger.debugLazy("UwbCaster", "confirm", new ResultMessage(confirmed));
                                        } else {
                                            Logger.error("UwbCaster", "confirm", "UwbOobGatt send fail");
                                            // A failed send releases the peer's session with error
                                            // 7, whatever the ready flag was.
                                            uwbCaster.releaseWithError(rangingCallbackProxy, bleAddress, 7);
                                            confirmed = false;
                                        }
                                    }
                                } else {
                                    // Wrong state or no pending packet raises error 9 and leaves
                                    // the session as it is.
                                    Logger.warn("UwbCaster", "confirm", "Not WAIT_CONFIRM state. current = " + uwbCaster.describeState());
                                    UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                    confirmed = false;
                                }
                            }
                            Logger.event("McfMainController", "confirmCasterRanging",
                                    "(McfUwb) cb = " + hashCode + ", address = " + Logger.mask(deviceAddress)
                                            + ", confirm = " + confirm + ", ret = " + confirmed);
                        } else {
                            Logger.notice("McfMainController", "confirmCasterRanging",
                                    "(McfUwb) cb = " + hashCode + ", Not available");
                            McfMainController.notifyRangingStatus(rangingCallbackProxy);
                            confirmed = false;
                        }
                    } else {
                        confirmed = false;
                    }
                    return confirmed ? 0 : -1;
                }
            // Enables UWB through the controller and maps its boolean to 0 or -1; the default
            // branch does the same.
            case 21:
                {
                    Logger.debug("DalleFenImpl", "registerCasterRangingCmdHandlers", "Caster - enableUwb");
                    return connectivityService.mainController.enableUwb() ? 0 : -1;
                }
            // Flushes background discovery by disconnecting the latest device for the address.
            // When BitUtils.isSingle accepts the appId, the app's subscribers also get a
            // discovery-stopped event. Always returns 0.
            case 22:
                {
                    Logger.debug("DalleFenImpl", "registerSubsScanCmdHandlers", "Subscriber - flushBackgroundDiscovery ");
                    McfMainController mcfMainController = connectivityService.mainController;
                    String deviceAddress = ConnectivityService.getDeviceAddress(bundle);
                    // No subscriber manager means only an error log: nothing is disconnected and
                    // no event is sent.
                    if (mcfMainController.subscriberManager == null) {
                        Logger.error("McfMainController", "flushBackgroundDiscovery", "mSubscriberManger is null");
                    } else {
                        Logger.info("McfMainController", "flushBackgroundDiscovery", "deviceID:" + deviceAddress);
                        SubscriberBleBehavior deviceManager = mcfMainController.subscriberManager.deviceManager;
                        // The same latest-by-address lookup as the handover start; a miss is only
                        // logged.
                        BleDeviceState device = deviceManager.deviceTable.findLatestByAddress(deviceAddress);
                        if (device == null) {
                            Logger.error("SubscriberManager", "flushBackgroundDiscovery",
                                    "There is no connected device matched with " + Logger.mask(deviceAddress));
                        } else {
                            Logger.debugLazy("SubscriberManager", "flushBackgroundDiscovery",
                                    new app.ble.LogMessageSupplier(0, deviceAddress));
                            // The disconnect goes through the device manager that owns the device
                            // table used for the lookup.
                            deviceManager.disconnectDevice(device);
                        }
                        // The event is sent whenever the manager exists, even if no device
                        // matched, but only for an appId that isSingle accepts; code 6 marks
                        // discovery stopped.
                        if (BitUtils.isSingle(appId)) {
                            CallbackEmitter callbackEmitter = new CallbackEmitter(6);
                            if (!mcfMainController.subscriberCallbacks.forEachWithCode(appId, callbackEmitter)) {
                                Logger.debugLazy("SubscriberCallbackManager", "emitDiscoveryStopped",
                                        new LogMessageSupplier(appId, 15));
                            }
                        }
                    }
                    return 0;
                }
            // Stops a handover on the caster for the given address. When that address has no
            // device but a handover is active, the active handover device and its address key are
            // used instead. Always returns 0.
            case 24:
                {
                    McfMainController mcfMainController = connectivityService.mainController;
                    String deviceAddress = ConnectivityService.getDeviceAddress(bundle);
                    Logger.event("McfMainController", "stopHandoverOnCaster", "appId " + appId);
                    CasterManager casterManager = mcfMainController.casterManager;
                    if (casterManager != null) {
                        // A null or unknown address gives null here, which leads to the fallback
                        // below.
                        BleDeviceState device = casterManager.casterBehavior.getDeviceByAddress(deviceAddress);
                        // The fallback replaces both the device and the address. For example, with
                        // an unknown address and an active handover device, the device becomes
                        // that device and the address its key, so the match test below passes.
                        if (device == null && casterManager.handoverDevice != null) {
                            Logger.error("CasterManager", "stopHandover", "No matching device " + Logger.mask(deviceAddress));
                            device = casterManager.handoverDevice;
                            deviceAddress = device.addressKey;
                        }
                        // The stop goes ahead only when an active handover device exists and its
                        // key equals the final address; otherwise only an error is logged.
                        BleDeviceState handoverDevice = casterManager.handoverDevice;
                        if (handoverDevice != null && handoverDevice.addressKey.equals(deviceAddress)) {
                            BleDeviceState currentHandoverDevice = casterManager.handoverDevice;
                            // A handover device with a non-zero connection type is disconnected
                            // before the handover is stopped.
                            if (currentHandoverDevice.connectionType != 0) {
                                casterManager.disconnectDevice(currentHandoverDevice);
                            }
                            // The device found by address is the one passed, which can be a
                            // different object from the handover device even when the keys match.
                            casterManager.stopHandover(device);
                        } else {
                            Logger.error("CasterManager", "stopHandover",
                                    "No matching handover device " + Logger.mask(deviceAddress));
                        }
                    }
                    return 0;
                }
            // Starts UWB ranging on the subscriber toward each target device. A session is opened
            // per target, and each session's out-of-band message is sent over GATT (encryption
            // type 0) or handed to the client callback (type 1). The first GATT send failure ends
            // the start with -1.
            case 25:
                {
                    Logger.debug("DalleFenImpl", "registerSubsRangingCmdHandlers", "Subscriber - startSubscriberRanging");
                    McfMainController mcfMainController = connectivityService.mainController;
                    int serviceId = bundle.getInt("serviceID", 0);
                    RangingCallbackProxy rangingCallbackProxy = ConnectivityService.getRangingCallback(bundle);
                    RangingData rangingData = new RangingData(bundle);
                    // Defaults to true when the key is absent; it is passed to every UwbSession
                    // built below.
                    boolean needOpenUwbSession = bundle.getBoolean("needOpenUwbSession", true);
                    boolean started;
                    if (rangingCallbackProxy != null) {
                        IBinder remote = rangingCallbackProxy.remote;
                        int hashCode = remote.hashCode();
                        SubscriberManager subscriberManager;
                        if (mcfMainController.isRangingAvailable() && (subscriberManager = mcfMainController.subscriberManager) != null) {
                            int sessionKey = remote.hashCode();
                            // Reuses the subscriber already stored under this callback's key, or
                            // creates one with mode 1, where the caster side passes 0.
                            UwbSubscriber uwbSubscriber = (UwbSubscriber) subscriberManager.rangings.computeIfAbsent(sessionKey,
                                    new RangingFactory(serviceId, 1, subscriberManager));
                            // Labeled blocks stand in for early returns: break failed falls
                            // through to started = false, and break startOob skips it with started
                            // already true.
                            startOob: {
                                failed: {
                                    // State 3 means ranging is already running, so a second start
                                    // with the same callback is refused with error 9.
                                    if (uwbSubscriber.state == 3) {
                                        Logger.error("UwbSubscriber", "startOob", "RANGING is already ongoing");
                                        UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                    } else {
                                        ArrayList authPayloads = rangingData.authPayloads;
                                        ArrayList targetDevices = rangingData.targetDevices;
                                        // authPayloads may be null, in which case every target
                                        // gets a null auth payload. If it is present it must match
                                        // the target count; for example 2 targets with 1 payload
                                        // is rejected with both sizes logged.
                                        if (authPayloads == null || targetDevices.size() == authPayloads.size()) {
                                            // State 2 is set before the loop; in the type 0 branch
                                            // each target then sets state 1 as its GATT channel
                                            // starts.
                                            uwbSubscriber.setState(2);
                                            Logger.info("UwbSubscriber", "startOob", "start gatt " + uwbSubscriber.describeState());
                                            // An empty target list skips the loop and still
                                            // returns success, with the state left at 2.
                                            for (int index = 0; index < targetDevices.size(); index++) {
                                                String target = (String) targetDevices.get(index);
                                                // Payloads are paired with targets by index; for
                                                // example target 1 takes payload 1.
                                                byte[] authPayload = authPayloads != null ? (byte[]) authPayloads.get(index) : null;
                                                ConcurrentHashMap sessions = uwbSubscriber.sessions;
                                                // An existing session for the same target is
                                                // released first, so each target has one fresh
                                                // session.
                                                if ((UwbSession) sessions.get(target) != null) {
                                                    uwbSubscriber.releaseSession(rangingCallbackProxy, target);
                                                }
                                                // The reclaimer is built around this subscriber and
                                                // handed to the session.
                                                SessionReclaimer sessionReclaimer = new SessionReclaimer(uwbSubscriber);
                                                Context context = uwbSubscriber.context;
                                                UwbSession uwbSession = new UwbSession(context, true, rangingCallbackProxy,
                                                        rangingData, target, sessionReclaimer, needOpenUwbSession);
                                                // The new session is stored before any message goes
                                                // out, so the session map already holds it while the
                                                // message is sent.
                                                sessions.putIfAbsent(target, uwbSession);
                                                ConcurrentHashMap oobSessions = uwbSubscriber.oobSessions;
                                                int encryptionType = rangingData.dataEncryptionType;
                                                UwbConfig uwbConfig = uwbSession.config;
                                                // Encryption types other than 0 and 1 store the
                                                // session and send nothing.
                                                if (encryptionType == 0) {
                                                    // out-of-band exchange through the GATT channel
                                                    uwbConfig.buffer.setBits(8, (byte) 1, 1);
                                                    // setBits on the config buffer, done just above, is
                                                    // applied before the message is built, so the built
                                                    // message includes that change; it is built with
                                                    // ready flag 1.
                                                    byte[] oobMessage = uwbConfig.buildMessage((byte) 1);
                                                    int clientId = uwbSubscriber.clientId;
                                                    // The packet carries this subscriber's client id,
                                                    // the target, the target's auth payload and the
                                                    // built message.
                                                    PayloadHolder payloadHolder = new PayloadHolder(clientId, target, authPayload, oobMessage);
                                                    ArrayList pendingSessions = uwbSubscriber.pendingSessions;
                                                    // The packet is queued as pending before sending, so
                                                    // a failure can find and remove it.
                                                    pendingSessions.add(payloadHolder);
                                                    CallbackDispatcher callbackDispatcher = new CallbackDispatcher(uwbSubscriber, 1);
                                                    // Each GATT target sets state 1 right after the
                                                    // state 2 set before the loop.
                                                    uwbSubscriber.setState(1);
                                                    PayloadCallback gatt = uwbSubscriber.gatt;
                                                    gatt.onStart();
                                                    // As on the caster side, only the first dispatcher
                                                    // is kept.
                                                    if (uwbSubscriber.dispatcher == null) {
                                                        uwbSubscriber.dispatcher = callbackDispatcher;
                                                    }
                                                    gatt.onRemoved(uwbSubscriber.dispatcher);
                                                    // A false result means the packet was not sent. It
                                                    // is removed from the pending list, the GATT channel
                                                    // is released once no packets remain, the target's
                                                    // session gets error 7, and the loop stops.
                                                    if (!gatt.onFilter(payloadHolder)) {
                                                        // The contains check prevents removing a packet that
                                                        // a callback has already taken off the list.
                                                        if (pendingSessions.contains(payloadHolder)) {
                                                            pendingSessions.remove(payloadHolder);
                                                            if (pendingSessions.isEmpty()) {
                                                                uwbSubscriber.releaseGatt();
                                                            }
                                                        }
                                                        // Targets after this one are never processed, and
                                                        // sessions already set up for earlier targets remain
                                                        // in the map.
                                                        uwbSubscriber.releaseWithError(rangingCallbackProxy, target, 7);
                                                        break failed;
                                                    }
                                                    // putIfAbsent keeps the session stored before the
                                                    // send unless it was removed in between; the
                                                    // callback is then recorded for the target's
                                                    // out-of-band exchange.
                                                    sessions.putIfAbsent(target, uwbSession);
                                                    oobSessions.putIfAbsent(target, rangingCallbackProxy);
                                                } else if (encryptionType == 1) {
                                                    // out-of-band data handed back to the client callback
                                                    uwbConfig.buffer.setBits(8, (byte) 1, 1);
                                                    // Built the same way as the GATT message, but
                                                    // delivered to the client instead of to the peer.
                                                    byte[] oobMessage = uwbConfig.buildMessage((byte) 1);
                                                    try {
                                                        // The Parcel comes from the platform pool and is
                                                        // recycled in the finally block even if transact
                                                        // throws.
                                                        Parcel parcel = Parcel.obtain();
                                                        try {
                                                            // The ranging callback interface token is written
                                                            // first, followed by the target address and the
                                                            // message.
                                                            parcel.writeInterfaceToken("com.samsung.android.mcf.ranging.IMcfUWBRangingCallback");
                                                            parcel.writeString(target);
                                                            parcel.writeByteArray(oobMessage);
                                                            // Transaction code 5 is sent one-way with no reply
                                                            // Parcel, so the call returns without waiting for
                                                            // the client.
                                                            rangingCallbackProxy.remote.transact(5, parcel, null, IBinder.FLAG_ONEWAY);
                                                        } finally {
                                                            parcel.recycle();
                                                        }
                                                    } catch (RemoteException e) {
                                                        // A RemoteException is only logged; the target is
                                                        // still recorded as if the message had been
                                                        // delivered.
                                                        Logger.exception("UwbSubscriber", "startOob :", e);
                                                    }
                                                    sessions.putIfAbsent(target, uwbSession);
                                                    oobSessions.putIfAbsent(target, rangingCallbackProxy);
                                                }
                                            }
                                            // Reached only when every target was handled without a
                                            // GATT send failure.
                                            started = true;
                                            break startOob;
                                        }
                                        // Reached only when both lists are present and their sizes
                                        // differ, so both size calls are on non-null lists.
                                        Logger.error("UwbSubscriber", "startOob",
                                                "Invalid parameter : targets=" + targetDevices.size() + ", authPayloads="
                                                        + authPayloads.size());
                                        UwbBehavior.raiseError(rangingCallbackProxy, 9);
                                    }
                                }
                                // Shared failure result for an ongoing ranging, a size mismatch or
                                // a GATT send failure.
                                started = false;
                            }
                            Logger.event("McfMainController", "startSubscriberUWBRanging",
                                    "(McfUwb) cb = " + hashCode + ", ret = " + started);
                        } else {
                            Logger.notice("McfMainController", "startSubscriberUWBRanging",
                                    "(McfUwb) cb = " + hashCode + ", Not available");
                            McfMainController.notifyRangingStatus(rangingCallbackProxy);
                            started = false;
                        }
                    } else {
                        started = false;
                    }
                    return started ? 0 : -1;
                }
            // Reads the antenna pair selection and the callback, then reports it unsupported;
            // always returns -1 with no other effect.
            case 26:
                {
                    Logger.debug("DalleFenImpl", "registerSubsRangingCmdHandlers",
                            "Subscriber - setSubscriberAntennaPairSelection");
                    bundle.getInt("rangingAntennaPairSelection");
                    ConnectivityService.getRangingCallback(bundle);
                    Logger.debug("McfMainController", "setSubscriberAntennaPairSelection", "Not Supported");
                    // Fixed result, as in command 18 for the caster side.
                    return -1;
                }
            // Subscriber stop is delegated to the private helper with the same arguments.
            case 27:
                return stopSubscriberRanging(appId, bundle);
            // Delivery of the peer's UWB parameters is delegated likewise.
            case 28:
                return receiveTargetUwbParam(appId, bundle);
            // Reached by any id without its own case, including 10 and 23, and enables UWB exactly
            // as command 21 does.
            default:
                {
                    Logger.debug("DalleFenImpl", "registerSubsRangingCmdHandlers", "Subscriber - enableUwb");
                    return connectivityService.mainController.enableUwb() ? 0 : -1;
                }
        }
    }
}
