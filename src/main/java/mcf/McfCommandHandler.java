/*
 * Carries out one MCF service command per instance, and the command id fixed at construction picks
 * the work. Bundle requests go through handleBundle, which parses the bundle with McfHelper and
 * calls the shared McfMainController for BLE adapter callbacks, advertising, scanning, subscriber
 * discovery and keeping discovered devices. Requests carried in a Message's int fields go through
 * handleMessage. Results are int codes: McfMessageHandler.runCommand logs 0 as success and any
 * other value as a fault, though several refusals here only log a warning and still return 0.
 */
package mcf;

import alarm.CallbackEntry;
import app.ble.MessagingSubscriber;
import app.ble.CasterManager;
import app.ble.SubscriberManager;
import app.ble.callbacks.BaAdvertiseEntry;
import app.ble.callbacks.BaAdvertiseManager;
import app.ble.callbacks.BaScanEntry;
import app.callback.CasterCallback;
import logging.Logger;
import dallefen.InterfaceProxy;
import app.mcf.util.McfHelper;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

/**
 * Mcf API 요청 처리에 필요한 로직 모음
 */
public final class McfCommandHandler implements BundleCallback, MessageCallback {

    /**
     * Service whose mainController the commands act on; handleMessage also passes it whole to
     * ConnectivityService for id 10.
     */
    public final ConnectivityService service;
    /**
     * Chooses the branch in both handleMessage and handleBundle. An id with no matching case falls
     * to each method's default branch, so an unknown id runs setAccessPermission in handleMessage
     * and keepDiscoveredDevice in handleBundle.
     */
    public final int commandId;

    public McfCommandHandler(ConnectivityService service, int commandId) {
        this.commandId = commandId;
        this.service = service;
    }

    /**
     * Used for commands whose arguments travel in the Message's arg fields rather than a Bundle.
     * Id 10 is delegated to ConnectivityService.handleMessagingCommand; any other id reads appId
     * from arg1 and contactOption from arg2.
     */
    @Override
    public int handleMessage(Message msg) {
        switch (this.commandId) {
            case 10:
                return ConnectivityService.handleMessagingCommand(
                        this.service,
                        msg
                );
            default: {
                Logger.debug("DalleFenImpl", "registerCasterSetCmdHandlers", "Caster - setAccessPermission ");
                final McfMainController controller = this.service.mainController;
                final int appId = msg.arg1;
                final int contactOption = msg.arg2;
                Logger.info("McfMainController", "setAccessPermission",
                        "appId(" + appId + "), contactOption(" + contactOption + ")");
                final CasterManager casterManager = controller.casterManager;
                if (casterManager != null) {
                    // Only appId 1 changes the permission. Other apps get a warning, and a missing
                    // casterManager is skipped without a log, yet both still return 0.
                    if (appId == 1) {
                        // The option is inverted into the flag: contactOption 0 passes 1, and any
                        // nonzero value such as 2 passes 0.
                        casterManager.setAccessPermission(65536, contactOption != 0 ? 0 : 1);
                    } else {
                        Logger.warn("McfMainController", "setAccessPermission",
                                "legacy setAccessPermission used by Unknown app");
                    }
                }
                return 0;
            }
        }
    }

    /**
     * appId is the caller's id taken from the message's arg1, and runCommand passes an empty
     * Bundle rather than null. The BLE cases return -1 when McfHelper yields no entry.
     */
    @Override
    public int handleBundle(final int appId, final Bundle arg) {
        final ConnectivityService service = this.service;
        switch (this.commandId) {
            // FOR BLE
            case 0: {
                Logger.debug("DalleFenImpl", "registerBleRegiCmdHandlers", "BLE - registerBleAdapterCallback ");
                final CallbackEntry entry = McfHelper.parseBleAdapterCallback(appId, arg);
                if (entry == null) {
                    return -1;
                }
                final McfMainController controller = service.mainController;
                final Handler2 action = new Handler2(controller, 7);
                controller.registerCallback(controller.bleAdapterCallbacks, entry, action, "BA");
                return 0;
            }
            case 1: {
                Logger.debug("DalleFenImpl", "registerBleRegiCmdHandlers", "BLE - unregisterBleAdapterCallback ");
                final CallbackEntry entry = McfHelper.parseBleAdapterCallback(appId, arg);
                if (entry == null) {
                    return -1;
                }
                // The result of destroyBleAdapter is not checked, so a request that parses returns
                // 0.
                service.mainController.destroyBleAdapter(appId, entry);
                return 0;
            }
            case 2: {
                Logger.debug("DalleFenImpl", "registerBleCommandHandlers", "BLE - startAdvertise ");
                final BaAdvertiseEntry entry = McfHelper.parseBleAdvertiseCallback(appId, arg, true);
                if (entry == null) {
                    return -1;
                }
                final McfMainController controller = service.mainController;
                // Advertising needs both a bleAdapterManager and a true getBleStatus. The entry is
                // then queued in the manager's BaAdvertiseManager, and the boolean from putEntry
                // decides the result.
                final boolean started;
                if (controller.bleAdapterManager == null) {
                    Logger.warn("McfMainController", "startBleAdapterAdvertise", "mBleAdapterManager is null");
                    started = false;
                } else if (!controller.getBleStatus()) {
                    Logger.warn("McfMainController", "startBleAdapterAdvertise", "Please check bluetooth status");
                    started = false;
                } else {
                    final MessagingSubscriber manager = controller.bleAdapterManager;
                    Logger.info("BleAdapterManager", "startAdvertise", String.valueOf(entry));
                    started = ((BaAdvertiseManager) manager.callbacks).putEntry(entry);
                }
                // A refused start returns 1 rather than -1; runCommand still logs it as a fault
                // because it is nonzero.
                return started ? 0 : 1;
            }
            case 4: {
                Logger.debug("DalleFenImpl", "registerBleCommandHandlers", "BLE - stopAdvertise ");
                final BaAdvertiseEntry entry = McfHelper.parseBleAdvertiseCallback(appId, arg, false);
                if (entry == null) {
                    return -1;
                }
                // Stopping skips the Bluetooth status check that starting makes, so removal is
                // attempted whatever the adapter state; only removeEntry's boolean decides 0 or
                // -1.
                final MessagingSubscriber manager = service.mainController.bleAdapterManager;
                final boolean stopped;
                if (manager == null) {
                    Logger.warn("McfMainController", "stopBleAdapterAdvertise", "mBleAdapterManager is null");
                    stopped = false;
                } else {
                    Logger.info("BleAdapterManager", "stopAdvertise", String.valueOf(entry));
                    stopped = ((BaAdvertiseManager) manager.callbacks).removeEntry(entry);
                }
                return !stopped ? -1 : 0;
            }
            case 5: {
                Logger.debug("DalleFenImpl", "registerBleCommandHandlers", "BLE - startScan ");
                final BaScanEntry entry = McfHelper.parseBleScanCallback(appId, arg, true);
                // The short-circuit keeps startBleAdapterScan from being called with a null entry;
                // a parse failure and a refused start both return -1.
                if (entry == null || !service.mainController.startBleAdapterScan(entry)) {
                    return -1;
                }
                return 0;
            }
            case 6: {
                Logger.debug("DalleFenImpl", "registerBleCommandHandlers", "BLE - stopScan ");
                final BaScanEntry entry = McfHelper.parseBleScanCallback(appId, arg, false);
                if (entry == null) {
                    return -1;
                }
                return !service.mainController.stopBleAdapterScan(entry) ? -1 : 0;
            }
            // FOR SUBSCRIBER
            case 3: {
                Logger.debug("DalleFenImpl", "registerSubsScanCmdHandlers", "Subscriber - startDiscovery ");
                // The parsed result goes straight to startSubscriberScan, whose boolean maps true
                // to 0 and false to -1.
                return service.mainController.startSubscriberScan(appId, McfHelper.parseDiscoveryResult(3, arg)) ? 0 : -1;
            }
            case 7: {
                Logger.debug("DalleFenImpl", "registerSubsScanCmdHandlers", "Subscriber - stopDiscovery ");
                // Cases 7 and 8 differ only in the flush flag passed to stopSubscriberScan, and
                // both return 0 whatever the stop does.
                service.mainController.stopSubscriberScan(appId, McfHelper.parseDiscoveryResult(0, arg), false);
                return 0;
            }
            case 8: {
                Logger.debug("DalleFenImpl", "registerSubsScanCmdHandlers", "Subscriber - stopDiscoveryWithFlush ");
                service.mainController.stopSubscriberScan(appId, McfHelper.parseDiscoveryResult(0, arg), true);
                return 0;
            }
            // Reached for any id without a case above. It reads a "callback" binder plus optional
            // "booleanArg" (default false) and "deviceAddr" values.
            default: {
                Logger.debug("DalleFenImpl", "registerSubsScanCmdHandlers", "Subscriber - keepDiscoveredDevice ");
                final IBinder binder = arg.getBinder("callback");
                CasterCallback callback2 = null;
                InterfaceProxy keepCallback;
                if (binder == null) {
                    keepCallback = null;
                } else {
                    // A binder from the same process may already expose an InterfaceProxy, which
                    // is reused. Otherwise, as with a remote binder, the raw binder is wrapped in
                    // a new InterfaceProxy.
                    final IInterface local = binder.queryLocalInterface("com.samsung.android.mcf.discovery.IKeepDeviceCallback");
                    if (local != null && local instanceof InterfaceProxy) {
                        keepCallback = (InterfaceProxy) local;
                    } else {
                        keepCallback = new InterfaceProxy();
                        keepCallback.binder = binder;
                    }
                }
                if (keepCallback != null) {
                    callback2 = new CasterCallback(appId, arg.getBoolean("booleanArg", false), arg.getString("deviceAddr"), keepCallback);
                }
                // callback2 is null exactly when the bundle held no "callback" binder, and that is
                // the only case that returns -1.
                if (callback2 == null) {
                    return -1;
                }
                final McfMainController controller = service.mainController;
                final boolean keep = callback2.enabled;
                final String address = callback2.name;
                // Keeping a device needs an address, while a release with keep false may go ahead
                // with a null one. A rejected keep still returns 0, and a null subscriberManager
                // drops the request without a log.
                if (keep && address == null) {
                    Logger.warn("McfMainController", "keepDiscoveredDevice", "btAddress is null");
                } else {
                    Logger.info("McfMainController", "keepDiscoveredDevice",
                            "appId = " + callback2.code + ", keep = " + callback2.enabled + ", BT = " + Logger.mask(address));
                    final SubscriberManager subscriberManager = controller.subscriberManager;
                    if (subscriberManager != null) {
                        subscriberManager.deviceManager.keepDiscoveredDevice(callback2);
                    }
                }
                return 0;
            }
        }
    }
}
