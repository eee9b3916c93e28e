/*
 * Template for device-to-device connectors. connect checks the requested link type, then wraps the
 * subclass hooks onConnecting, prepare and start around shared setup: a copied device request, a
 * derived netId and passphrase, a dedicated handler thread and a broadcast receiver registration.
 * State changes reach the ConnectorListener through emitState. reset undoes the setup: it quits
 * the thread, unregisters the receiver, runs onReset, then clears the request, netId and
 * passphrase. Nothing here assigns receiver, filter or role, so subclasses set them before connect
 * uses them.
 */
package nearby;

import connection.ConnectionOwner;
import app.util.BinaryUtil;
import app.util.ContextUtil;
import app.util.NetUtil;
import ble.device.BleDeviceState;
import crypto.KeyDeriver;
import logging.Logger;
import net.NetConnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Pair;

public abstract class D2dConnector extends BaseConnector {
    public final Context context;
    public IntentFilter filter;
    public Handler handler;
    public HandlerThread handlerThread;
    public final ConnectorListener listener;
    public String logTag = "D2dConnector";
    public String netId;
    public String passphrase;
    public BroadcastReceiver receiver;
    /**
     * True from registration in connect until unregistration in reset, so each of those happens
     * once per cycle.
     */
    public boolean registered;
    public NetConnection request;
    /**
     * Starts at -1. Only role 1 derives keys from featureBytes; any other value uses serviceBytes.
     */
    public int role = -1;
    /**
     * Last state reported by emitState, starting at 0. emitState compares new states against it.
     */
    public int state = 0;

    public abstract void onConnecting(int i);

    public abstract void onReceiverRegistered();

    public void onEvent(int i) {
    }

    public abstract void onRelease();

    public abstract void onReset(int i);

    public abstract void onStop();

    public abstract boolean prepare();

    public abstract boolean start();

    public D2dConnector(Context context, ConnectionOwner connectionOwner, ConnectorListener connectionListener) {
        this.context = context;
        this.listener = connectionListener;
    }

    @Override
    public final boolean connect(Context context, NetConnection connection, int connectionElapsed) {
        Logger.info(this.logTag, "connect", "D2d");
        int linkType = ((BleDeviceState) connection).connectionType;
        ConnectorListener listener = this.listener;
        // && binds tighter than ||. Type 1 needs Wi-Fi Aware support on the device, type 2 is
        // accepted as is, and any other type fails at once. For example, type 1 on a device
        // without Aware support takes the else branch.
        if (linkType == 1 && BinaryUtil.isWifiAwareSupported(context) || linkType == 2) {
            this.connecting = true;
            onConnecting(connectionElapsed);
            BleDeviceState device = (BleDeviceState) connection;
            // The copy, not the caller's object, becomes the request that emitState reports. A
            // failure is still reported with the original device.
            BleDeviceState copy = new BleDeviceState(device);
            Logger.info(this.logTag, "connect", "BasicDirect");
            boolean started;
            // When prepare fails, no request, netId, thread or receiver is set up before failure
            // is reported.
            if (!prepare()) {
                started = false;
            } else {
                this.request = copy;
                // The role decides which key the service name and passphrase are derived from
                String id = NetUtil.toNetId(KeyDeriver.derive(this.role == 1 ? copy.featureBytes : copy.serviceBytes));
                Logger.info("NearbyD2dConfigProvider", "getNetId",
                        Logger.maskMac(copy.addressKey) + ", bleSID = 0x" + Integer.toHexString(copy.deviceClass) + ", netId = " + id);
                this.netId = id;
                // Same key bytes as the netId, Base64-encoded without line wrapping (flag 2). A
                // null encoding becomes an empty passphrase.
                String encoded = Base64.encodeToString(this.role == 1 ? copy.featureBytes : copy.serviceBytes, 2);
                this.passphrase = encoded == null ? "" : encoded;
                (this.handlerThread = new HandlerThread(this.logTag)).start();
                this.handler = new Handler(this.handlerThread.getLooper());
                // Skipped when already registered, so a second connect does not register the same
                // receiver twice.
                if (!this.registered) {
                    Logger.debug(this.logTag, "registerReceiver", "");
                    this.context.registerReceiver(this.receiver, this.filter, 2);
                    onReceiverRegistered();
                    this.registered = true;
                }
                started = start();
            }
            if (started) {
                return true;
            }
            listener.onConnectFailed(device);
            this.connecting = false;
        } else {
            listener.onConnectFailed((BleDeviceState) connection);
            this.connecting = false;
            Logger.warn(this.logTag, "setConnector", "no Connector");
        }
        return false;
    }

    /**
     * Reports only while a request exists. It notifies when the state changes, or when i2 is 7
     * even if the state is unchanged. Any nonzero i2 clears connecting. For example, in state 1,
     * emitState(1, 7, null) logs and notifies with EMPTY_PAIR, while emitState(1, 0, p) does
     * nothing.
     */
    public final void emitState(int i, int i2, Pair<String, String> pair) {
        if (this.request == null) {
            return;
        }
        if (this.state != i || i2 == 7) {
            // i2 is logged by name for 0 to 6 and as a plain number otherwise.
            Logger.notice(this.logTag, "emitStateChanged", (new StringBuilder()).append(ContextUtil.connectionStateName(this.state)).append(" --> ").append(ContextUtil.connectionStateName(i)).append(" / ").append(i2 != 0 ? i2 != 1 ? i2 != 2 ? i2 != 3 ? i2 != 4 ? i2 != 5 ? i2 != 6 ? String.valueOf(i2) : "E_CONNECTION_TIMEOUT" : "E_LINK_UNAVAILABLE" : "E_REQ_CONNECT" : "E_CREATE_GROUP" : "E_REQ_NDP" : "E_LINK_LOST" : "E_NONE").toString());
            this.state = i;
            if (i2 != 0) {
                this.connecting = false;
            }
            this.listener.onStateChanged(this.request, i, pair != null ? pair : BaseConnector.EMPTY_PAIR);
        }
    }

    public final boolean isInState(int i) {
        return this.state == i;
    }

    /**
     * onStop runs only while a connect is in progress, and connecting is cleared afterwards.
     */
    public final void stop() {
        Logger.debug(this.logTag, "stop", "");
        if (this.connecting) {
            onStop();
            this.connecting = false;
        }
    }

    /**
     * Each step is guarded, so this also works when connect never got past prepare. onRelease runs
     * before unregistering. onReset runs after the thread and receiver are gone but before
     * request, netId and passphrase are cleared, so subclasses can still read them.
     */
    public final void reset(int i) {
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        this.handlerThread = null;
        this.handler = null;
        if (this.registered) {
            onRelease();
            // Unregistering a receiver the context does not hold throws IllegalArgumentException.
            // It is logged and teardown continues.
            try {
                this.context.unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException e) {
                Logger.error(this.logTag, "unregisterReceiver", (new StringBuilder()).append("Not registered receiver - ").append(e.getMessage()).toString());
            }
            Logger.debug(this.logTag, "unregisterReceiver", "");
            this.registered = false;
        }
        onReset(i);
        this.request = null;
        this.netId = null;
        this.passphrase = null;
    }
}
