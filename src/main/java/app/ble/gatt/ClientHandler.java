/*
 * Dispatches Handler messages for one of two owners, held weakly and chosen by the constructor.
 * For a BleGattClient, GATT result, connection-state, RSSI and disconnect messages are forwarded
 * to the client's ClientCallbacks. For an McfMainController, stop messages shut down a manager
 * once it has no callbacks left. Once the owner has been collected, every message is ignored. arg1
 * and arg2 carry result codes, states, RSSI values or reasons, depending on the message code.
 */
package app.ble.gatt;

import app.ble.BleHelpers;
import app.ble2.McfBleProfile;
import ble.device.BleDeviceState;
import ble.device.StatusLogText;
import mcf.McfMainController;
import bluetooth.BluetoothUtil;
import logging.Logger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class ClientHandler extends Handler {
    public final WeakReference<?> ref;
    /**
     * Fixed at construction; it decides both how ref is cast and which set of message codes
     * applies.
     */
    public final int mode;

    public ClientHandler(BleGattClient runnable) {
        ref = new WeakReference<>(runnable);
        mode = MODE_BLE_GATT;
    }

    public ClientHandler(McfMainController controller) {
        ref = new WeakReference<>(controller);
        mode = MODE_MAIN_CONTROLLER;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (mode) {
            case MODE_BLE_GATT -> {
                super.handleMessage(msg);
                BleGattClient runnable = (BleGattClient) ref.get();
                if (runnable == null) {
                    return;
                }
                // The client's own profile is read once here; the disconnect case both checks it
                // for verification and reports it.
                McfBleProfile profile = runnable.state;
                switch (msg.what) {
                    case MSG_GATT_RESULT: {
                        // The result profile comes from the message, not from runnable.state.
                        McfBleProfile result = (McfBleProfile) msg.obj;
                        // arg1 is the handshake result code and arg2 the failure reason that
                        // onBleResult uses for result -2.
                        int resultCode = msg.arg1;
                        int extraReason = msg.arg2;
                        Logger.lazy(TAG, "handleGattResult", new StatusLogText(resultCode, extraReason, 6));
                        ClientCallbacks callbacks = runnable.transport;
                        if (callbacks != null) {
                            callbacks.onBleResult(runnable, result, resultCode, extraReason);
                        }
                        break;
                    }

                    case MSG_CONNECTION_STATE: {
                        final int newState = msg.arg1;
                        // Only a change of state is acted on, so a repeated state is dropped. The
                        // new state is stored before the callbacks run.
                        if (newState != runnable.connectState) {
                            runnable.setConnectState(newState);
                            ClientCallbacks callbacks = runnable.transport;
                            if (callbacks != null) {
                                callbacks.onConnectionStateChange(runnable, newState);
                            }
                            // The client is reset on disconnect even when no callbacks are set.
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                runnable.onStart();
                            }
                        }
                        break;
                    }

                    case MSG_READ_REMOTE_RSSI: {
                        ClientCallbacks callbacks = runnable.transport;
                        if (callbacks == null) {
                            break;
                        }
                        // arg1 carries the RSSI value, which is stored in extraCounter and
                        // announced to listeners as event type 3.
                        int RSSI = msg.arg1;
                        ClientManager manager = callbacks.clientManager;
                        BleDeviceState devInfo = ClientManager.getBaseDevice(manager, runnable);
                        if (devInfo == null) {
                            Logger.warn("McfClientManager", "onReadRemoteRssi", "(GATT Client) No matching "
                                    + Logger.mask(runnable.getName()));
                            break;
                        }
                        devInfo.extraCounter = RSSI;
                        manager.notifyClients(devInfo, 3);
                        break;
                    }

                    case MSG_DISCONNECT_ON: {
                        int resultCode = msg.arg1;
                        int extraReason = msg.arg2;
                        // ignore disconnect event if already authenticated
                        if (resultCode == -4 && profile.verified) {
                            Logger.debug(TAG, "handleDisconnect",
                                    "(DISCONNECT) ignore - keep authenticated device");
                            break;
                        }
                        // Any other disconnect stops the client first and then reports the result
                        // with the client's own profile.
                        Logger.lazy(TAG, "handleDisconnect", new StatusLogText(resultCode, extraReason, 7));
                        runnable.onStop();
                        ClientCallbacks callbacks = runnable.transport;
                        if (callbacks != null) {
                            callbacks.onBleResult(runnable, profile, resultCode, extraReason);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }

            case MODE_MAIN_CONTROLLER -> {
                McfMainController controller = (McfMainController)ref.get();
                if (controller == null) { return; }
                switch(msg.what) {
                    case MSG_STOP_BTDS:
                        // The subscriber manager stops only when no subscriber callbacks remain;
                        // the stand-alone BLE mode is then recomputed.
                        if (controller.subscriberCallbacks.size() == 0) {
                            if (controller.subscriberManager != null) {
                                controller.subscriberManager.stop();
                                controller.updateStandAloneBleMode();
                            }
                        }
                        break;

                    case MSG_STOP_GATT:
                        if (controller.bleAdapterCallbacks.size() == 0 && controller.bleAdapterManager != null) {
                            controller.bleAdapterManager.stop();
                            controller.updateStandAloneBleMode();
                        }
                        break;

                    case MSG_START_BTCS:
                        if (controller.casterCallbacks.size() == 0 && controller.casterManager != null) {
                            // A positive count of connected devices, as logged under
                            // hasAclConnectedClient, delays the caster's stop.
                            int conns = BluetoothUtil.getConnectedCount(BluetoothAdapter.getDefaultAdapter(), 1);
                            if (conns > 0) {
                                Logger.info("BleUtil", "hasAclConnectedClient", "count = " + conns);
                                // casterMode counts retries: attempts 1 to 9 wait one second each
                                // while an ACL link stays connected. On the tenth the caster
                                // stops anyway and the counter resets to 0.
                                if (++controller.casterMode < 10) {
                                    BleHelpers.logAppend(new StringBuilder("wait for disconnected ACL link. retry="), controller.casterMode,
                                            "McfMainController", "handleMessage");
                                    // Any queued start message is removed before rescheduling, so
                                    // only one retry is ever pending.
                                    controller.mainHandler.removeMessages(MSG_START_BTCS);
                                    controller.mainHandler.sendEmptyMessageDelayed(MSG_START_BTCS, 1000L);
                                    break;
                                }
                            }
                            // Reached with no connected link or on the tenth attempt; resetting
                            // casterMode makes a later request count from 1 again.
                            controller.casterManager.stop();
                            controller.casterMode = 0;
                            controller.updateStandAloneBleMode();
                        }
                        break;

                    default: break;
                }
            }
        }
    }

    // for constants
    private static final String TAG = "McfGattClientHandler";

    // the reference mode for client runnable
    private static final int MODE_BLE_GATT = 0;

    // the reference mode for main controller
    private static final int MODE_MAIN_CONTROLLER = 1;

    /**
     * Client-mode codes; they are matched only when mode is MODE_BLE_GATT, so they never meet the
     * controller codes below.
     */
    public static final int MSG_GATT_RESULT        = 1003;
    public static final int MSG_READ_REMOTE_RSSI   = 1004;
    public static final int MSG_DISCONNECT_ON      = 1001;
    public static final int MSG_CONNECTION_STATE   = 1002;

    /**
     * Controller-mode codes, matched only when mode is MODE_MAIN_CONTROLLER.
     */
    public static final byte MSG_STOP_BTDS      = 2;
    public static final byte MSG_STOP_GATT      = 3;
    public static final byte MSG_START_BTCS     = 1;
}
