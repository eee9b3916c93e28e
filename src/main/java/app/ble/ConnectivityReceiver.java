/*
 * Routes system broadcasts to one of several connectivity components. The kind given at
 * construction chooses the branch, and target is cast to the type that branch expects. Kind 0
 * sends screen, device-name and display broadcasts out through CallbackEmitter. Kinds 1 to 3
 * update Wi-Fi P2P and Wi-Fi Aware helpers, and kind 4 records hotspot client joins. Any other
 * kind handles BLE adapter state changes for McfMainController. On power-up it starts or creates
 * the managers that have registered callbacks, and on STATE_OFF it drains and stops the existing
 * ones before posting a StartTask.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.SubscriberBleBehavior;
import bluetooth.BluetoothUtil;
import app.ble.callbacks.ScanLogMessage;
import logging.Logger;
import mcf.McfMainController;
import mcf.StartTask;
import nearby.AwareConnector;
import nearby.SwitchTask;
import p2p.P2pHelper;
import app.wifi.WifiAwareConnection;
import app.wifi.WifiDirectLink;

import java.util.ArrayList;

public final class ConnectivityReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public ConnectivityReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            // Screen-off accepts both the plain and the proximity variant. Each branch maps its
            // action to a code from 0 to 3, which CallbackEmitter hands to every Consumer in
            // impl.mObj1; for example, SCREEN_ON delivers 1. Unlisted actions notify nobody.
            case 0: {
                String action = intent.getAction();
                boolean screenOff = "android.intent.action.SCREEN_OFF".equals(action)
                        || "android.intent.action.ACTION_SCREEN_OFF_BY_PROXIMITY".equals(action);
                UwbOobGattCasterImpl impl = (UwbOobGattCasterImpl) target;
                if (screenOff) {
                    ((ArrayList) impl.mObj1).forEach(new CallbackEmitter(0));
                } else if ("android.intent.action.SCREEN_ON".equals(action)
                        || "android.intent.action.ACTION_SCREEN_ON_BY_PROXIMITY".equals(action)) {
                    ((ArrayList) impl.mObj1).forEach(new CallbackEmitter(1));
                } else if ("com.android.settings.DEVICE_NAME_CHANGED".equals(action)) {
                    ((ArrayList) impl.mObj1).forEach(new CallbackEmitter(2));
                } else if ("com.samsung.android.rendavo.ACTION_DISPLAY_DEVICE_ID".equals(action)) {
                    ((ArrayList) impl.mObj1).forEach(new CallbackEmitter(3));
                }
                break;
            }
            case 1: {
                String action = intent.getAction();
                P2pHelper helper = (P2pHelper) target;
                if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
                    // The sticky replay of the last connection state, delivered on registration,
                    // is ignored, so only live changes update the helper.
                    if (!isInitialStickyBroadcast()) {
                        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                        if (networkInfo == null) {
                            Logger.warn("P2pHelper", "onReceive", "WIFI_P2P_CONNECTION_CHANGED_ACTION has null NetworkInfo");
                        } else {
                            helper.detailedState = networkInfo.getDetailedState();
                            Logger.info("P2pHelper", "onReceive", "WIFI_P2P_CONNECTION_CHANGED_ACTION " + helper.detailedState);
                            // While the state is CONNECTING, only detailedState is recorded. The
                            // connected flag and group info keep their previous values until a
                            // later state arrives.
                            if (helper.detailedState != NetworkInfo.DetailedState.CONNECTING) {
                                helper.connected = networkInfo.isConnected();
                                helper.refreshGroupInfo();
                            }
                        }
                    }
                } else if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
                    // A missing extra yields -1 and so enabled becomes false. Only the platform
                    // value 2 (WIFI_P2P_STATE_ENABLED) counts as on.
                    int state = intent.getIntExtra("wifi_p2p_state", -1);
                    Logger.logSupplied("P2pHelper", "onReceive", new ScanLogMessage(state, 6));
                    helper.enabled = state == 2;
                    // The helper is marked changed before observers are notified with argument 1,
                    // and the device address is refreshed after that.
                    P2pHelper.markChanged(helper);
                    helper.notifyObservers((Object) 1);
                    helper.refreshDeviceAddress();
                }
                break;
            }
            case 2:
                if ("android.net.wifi.aware.action.WIFI_AWARE_STATE_CHANGED".equals(intent.getAction())
                        && !isInitialStickyBroadcast()) {
                    WifiAwareConnection conn = (WifiAwareConnection) target;
                    // Clearing networkPending before posting means repeated broadcasts schedule
                    // the reconnect only once. If handler is null, the flag is still cleared and
                    // no reconnect is posted.
                    if (conn.isAvailable() && conn.networkPending) {
                        conn.networkPending = false;
                        SwitchTask task = conn.reconnectRunnable;
                        Handler handler = conn.handler;
                        if (handler != null) {
                            handler.postDelayed(task, 1000L);
                        }
                    }
                }
                break;
            case 3:
                if ("android.net.wifi.p2p.PEERS_CHANGED".equals(intent.getAction())) {
                    WifiDirectLink link = (WifiDirectLink) target;
                    // Peers are requested only while discovery is active, and results go to
                    // link.connectionListener. A SecurityException from requestPeers is logged and
                    // not rethrown.
                    if (link.discovering) {
                        try {
                            link.p2pManager.requestPeers(link.channel, link.connectionListener);
                        } catch (SecurityException e) {
                            Logger.error(link.logTag, "onReceive", e.getMessage());
                        }
                    }
                }
                break;
            case 4:
                // A null intent or a null action is logged and ignored before any action is
                // compared.
                if (intent == null) {
                    Logger.warn("HotspotConnector", "onReceive", "null intent");
                    break;
                }
                String action = intent.getAction();
                if (action == null) {
                    Logger.warn("HotspotConnector", "onReceive", "null action");
                    break;
                }
                Logger.info("HotspotConnector", "onReceive", "action : " + action);
                if ("com.samsung.android.net.wifi.WIFI_AP_STA_STATE_CHANGED".equals(action)) {
                    AwareConnector connector = (AwareConnector) target;
                    // Throws NullPointerException when target is null, before any extra is read.
                    connector.getClass();
                    String event = intent.getStringExtra("EVENT");
                    if (event == null) {
                        Logger.warn("HotspotConnector", "handleHotspotStateChanged", "null event");
                    } else {
                        Logger.logSupplied("HotspotConnector", "handleHotspotStateChanged",
                                new LogMessageSupplier(2, event));
                        // Only sta_join changes state: the client IP is added to
                        // connector.pending, while other events are only logged. For connector
                        // states 5 and 3, a warning follows, but the IP has already been added.
                        if (event.equals("sta_join")) {
                            String ip = intent.getStringExtra("IP");
                            if (ip == null) {
                                Logger.warn("HotspotConnector", "handleHotspotStateChanged", "invalid client ip");
                            } else {
                                connector.pending.add(ip);
                                BleHelpers.logAppend(new StringBuilder("state : "), connector.state,
                                        "HotspotConnector", "handleHotspotStateChanged");
                                int state = connector.state;
                                if (state == 5 || state == 3) {
                                    Logger.warn("HotspotConnector", "checkPeerIp", "target ip is not set");
                                }
                            }
                        }
                    }
                }
                break;
            default:
                if (!"com.samsung.bluetooth.adapter.action.BLE_STATE_CHANGED".equals(intent.getAction())) {
                    break;
                }
                // A missing new-state extra defaults to 10, which the name table below treats as
                // STATE_OFF, so the shutdown branch runs. A missing previous state falls to
                // Unknown in the log.
                int newState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10);
                int prevState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", Integer.MIN_VALUE);
                StringBuilder sb = new StringBuilder();
                sb.append("Bluetooth state changed ( ");
                String prevName;
                // Example: previous 15 and new 10 log "Bluetooth state changed ( STATE_BLE_ON ->
                // STATE_OFF )".
                switch (prevState) {
                    case 14: prevName = "STATE_BLE_TURNING_ON"; break;
                    case 15: prevName = "STATE_BLE_ON"; break;
                    case 16: prevName = "STATE_BLE_TURNING_OFF"; break;
                    case 10: prevName = "STATE_OFF"; break;
                    case 11: prevName = "STATE_TURNING_ON"; break;
                    case 12: prevName = "STATE_ON"; break;
                    case 13: prevName = "STATE_TURNING_OFF"; break;
                    default: prevName = "Unknown"; break;
                }
                sb.append(prevName).append(" -> ");
                String newName;
                switch (newState) {
                    case 14: newName = "STATE_BLE_TURNING_ON"; break;
                    case 15: newName = "STATE_BLE_ON"; break;
                    case 16: newName = "STATE_BLE_TURNING_OFF"; break;
                    case 10: newName = "STATE_OFF"; break;
                    case 11: newName = "STATE_TURNING_ON"; break;
                    case 12: newName = "STATE_ON"; break;
                    case 13: newName = "STATE_TURNING_OFF"; break;
                    default: newName = "Unknown"; break;
                }
                sb.append(newName).append(" )");
                Logger.info("McfMainController", "onReceive", sb.toString());
                // The adapter is queried directly. Whenever it reports BLE disabled, the status is
                // cleared, even for intermediate states such as 11 or 14.
                boolean enabled = BluetoothUtil.isBleEnabled(BluetoothAdapter.getDefaultAdapter());
                if (!enabled) {
                    ((McfMainController) target).updateBleStatus(false);
                }
                // Only states 10, 12 and 15 act further. Other states only log and possibly clear
                // the status above.
                if (newState != 10) {
                    if (newState == 12 || newState == 15) {
                        if (enabled) {
                            McfMainController controller = (McfMainController) target;
                            // For each of the three callback lists that has registrations, a
                            // manager that is not yet started is created on first use or started
                            // again. Its queued main-handler message is removed first: 1 for the
                            // caster, 2 for the subscriber, 3 for the adapter manager.
                            if (controller.casterCallbacks.size() > 0) {
                                Context ctx = controller.context;
                                Handler handler = controller.mainHandler;
                                CasterManager casterManager = controller.casterManager;
                                // A manager that has already started is left untouched.
                                if (casterManager != null && casterManager.started) {
                                } else {
                                    handler.removeMessages(1);
                                    casterManager = controller.casterManager;
                                    if (casterManager == null) {
                                        controller.casterManager = new CasterManager(ctx, controller.bleStateReceiver);
                                    } else {
                                        casterManager.start();
                                    }
                                }
                            }
                            if (controller.subscriberCallbacks.size() > 0) {
                                Context subCtx = controller.context;
                                Handler subHandler = controller.mainHandler;
                                SubscriberManager subscriberManager = controller.subscriberManager;
                                if (subscriberManager != null && subscriberManager.started) {
                                } else {
                                    subHandler.removeMessages(2);
                                    subscriberManager = controller.subscriberManager;
                                    if (subscriberManager == null) {
                                        controller.subscriberManager = new SubscriberManager(subCtx, controller.uwbStateReceiver);
                                    } else {
                                        subscriberManager.start();
                                    }
                                }
                            }
                            if (controller.bleAdapterCallbacks.size() > 0) {
                                Context bleCtx = controller.context;
                                Handler bleHandler = controller.mainHandler;
                                MessagingSubscriber adapterManager = controller.bleAdapterManager;
                                if (adapterManager != null && adapterManager.started) {
                                } else {
                                    bleHandler.removeMessages(3);
                                    adapterManager = controller.bleAdapterManager;
                                    if (adapterManager == null) {
                                        controller.bleAdapterManager = new MessagingSubscriber(bleCtx);
                                    } else {
                                        adapterManager.start();
                                    }
                                }
                            }
                            // StartTask(this, 1) is posted only when the status goes from false to
                            // true. So 15 followed by 12 posts it once, since the 12 arrives with
                            // the status already true.
                            if (!controller.getBleStatus()) {
                                controller.updateBleStatus(true);
                                new Handler(Looper.getMainLooper()).post(new StartTask(this, 1));
                            }
                        } else {
                            // Reached when the extra reports 12 or 15 but the adapter reports BLE
                            // off. The status was already cleared above.
                            Logger.critical("McfMainController", "onReceive",
                                    "receive BLE_ON state but isBleEnabled return false");
                        }
                    }
                } else {
                    // Each existing manager's behavior is drained, stopped and has its handover
                    // stopped, in that order, and null managers are skipped. StartTask(this, 0) is
                    // posted whether or not any manager existed.
                    CasterManager cm = ((McfMainController) target).casterManager;
                    if (cm != null) {
                        CasterBleBehavior behavior = cm.casterBehavior;
                        behavior.drain();
                        behavior.stop();
                        behavior.stopHandover(false);
                    }
                    SubscriberManager sm = ((McfMainController) target).subscriberManager;
                    if (sm != null) {
                        SubscriberBleBehavior behavior = sm.deviceManager;
                        behavior.drain();
                        behavior.stop();
                        behavior.stopHandover();
                    }
                    new Handler(Looper.getMainLooper()).post(new StartTask(this, 0));
                }
                break;
        }
    }
}
