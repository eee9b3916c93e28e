/*
 * Drives a Wi-Fi Aware link for D2dConnector. prepare checks permission, fetches
 * ConnectivityManager and WifiAwareManager, and requires Wi-Fi to be on. start attaches to Aware
 * through AttachListener. setupNdp requests a data path over the discovery session, and
 * sendMessage sends the net id to a peer. onReset tears everything down in order (network request,
 * discovery session, then Aware session), marks the link terminating and posts SwitchTask(this, 0)
 * on the main looper 3000 ms later. The terminating, reconnectPending and networkPending flags and
 * ndpCount are shared between these methods to defer or suppress work while the link changes
 * state.
 */
package app.wifi;

import connection.ConnectionOwner;
import nearby.AttachListener;
import nearby.ConnectorListener;
import nearby.D2dConnector;
import nearby.DiscoveryListener;
import nearby.NetworkListener;
import nearby.SwitchTask;
import app.bluetooth.subscriber.ActionRunner;
import app.ble.ConnectivityReceiver;
import app.util.ContextUtil;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.aware.DiscoverySession;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.WifiAwareManager;
import android.net.wifi.aware.WifiAwareNetworkSpecifier;
import android.net.wifi.aware.WifiAwareSession;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

public final class WifiAwareConnection extends D2dConnector {
    /**
     * onReset removes this task from the handler if it is queued, so it cannot fire after a
     * teardown.
     */
    public final SwitchTask reconnectRunnable = new SwitchTask(this, 1);
    public final AttachListener attachCallback;
    public final DiscoveryListener discoveryCallback;
    public final NetworkListener networkCallback;
    public WifiAwareSession wifiAwareSession;
    public DiscoverySession discoverySession;
    public WifiAwareManager wifiAwareManager;
    public ConnectivityManager connectivityManager;
    public ActionRunner pendingRunnable;
    /**
     * setupNdp does nothing while this is above 0; onReset unregisters networkCallback only when
     * it is above 0, then resets it to 0.
     */
    public int ndpCount;
    /**
     * Set by onReset; while it is true, start only records reconnectPending instead of attaching.
     */
    public boolean terminating;
    public boolean reconnectPending;
    public boolean networkPending;

    public WifiAwareConnection(Context context, ConnectionOwner linkOwner, ConnectorListener linkListener) {
        super(context, linkOwner, linkListener);
        this.ndpCount = 0;
        // The receiver is built around this connector and paired with a filter for the Aware
        // state-change broadcast; both go into inherited fields rather than being registered here.
        ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver(2, this);
        this.attachCallback = new AttachListener(this);
        this.discoveryCallback = new DiscoveryListener(this);
        this.networkCallback = new NetworkListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.aware.action.WIFI_AWARE_STATE_CHANGED");
        this.receiver = connectivityReceiver;
        this.filter = filter;
    }

    @Override
    public final void onStop() {
        Logger.debug(this.logTag, "disconnect", "");
        reset(0);
    }

    @Override
    public final boolean prepare() {
        // Without ACCESS_WIFI_STATE the managers are never fetched, so isAvailable stays false and
        // start and onReset do nothing.
        if (ContextUtil.context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_DENIED) {
            Logger.warn(this.logTag, "initialize", "no ACCESS_WIFI_STATE permission");
            return false;
        }
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
        if (this.connectivityManager == null) {
            Logger.critical(this.logTag, "initialize", "failed to get ConnectivityManager");
            return false;
        }
        this.wifiAwareManager = (WifiAwareManager) this.context.getSystemService("wifiaware");
        if (this.wifiAwareManager == null) {
            Logger.critical(this.logTag, "initialize", "failed to get WifiAwareManager");
            return false;
        }
        WifiManager wifiManager = (WifiManager) this.context.getSystemService("wifi");
        // Wi-Fi must already be enabled when preparing. Later, start may switch it on.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            Logger.debug(this.logTag, "initialize", "");
            return true;
        }
        Logger.critical(this.logTag, "initialize", "is not available");
        return false;
    }

    @Override
    public final void onReceiverRegistered() {
    }

    @Override
    public final boolean start() {
        WifiManager wifiManager = null;
        // isAvailable depends on prepare having stored both managers, so start fails until prepare
        // has succeeded.
        if (!isAvailable()) {
            return false;
        }
        // A start that arrives during teardown is accepted but only flagged in reconnectPending,
        // and still returns true.
        if (this.terminating) {
            Logger.warn(this.logTag, "reqConnect", "waiting to terminate...");
            this.reconnectPending = true;
            return true;
        }
        WifiManager wifiManager2 = (WifiManager) this.context.getSystemService("wifi");
        if (wifiManager2 != null) {
            wifiManager = wifiManager2;
        } else {
            Logger.warn(this.logTag, "reqConnect", "null wifiMgr");
        }
        if (wifiManager == null) {
            return false;
        }
        WifiAwareManager wifiAwareManager = this.wifiAwareManager;
        // When Aware is unavailable, Wi-Fi is switched on if it is off and networkPending is set;
        // start then returns true without attaching.
        if (wifiAwareManager != null && !wifiAwareManager.isAvailable()) {
            Logger.warn(this.logTag, "reqConnect", "is not available");
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            this.networkPending = true;
            return true;
        }
        Logger.debug(this.logTag, "reqConnect", "");
        // attach gets a null handler, so AttachListener callbacks run on the application's main
        // thread. State 1 is emitted right after the request, before the listener confirms the
        // attach.
        this.wifiAwareManager.attach(this.attachCallback, null);
        emitState(1, 0, null);
        return true;
    }

    @Override
    public final void onReset(int i) {
        boolean hasCallbacks;
        if (!isAvailable()) {
            return;
        }
        // The queued task and any pendingRunnable are cancelled before the state check, so even a
        // reset rejected as invalid clears them.
        Runnable runnable = this.reconnectRunnable;
        Handler handler = this.handler;
        if (handler == null) {
            hasCallbacks = false;
        } else {
            hasCallbacks = handler.hasCallbacks(runnable);
        }
        if (hasCallbacks) {
            Handler handler2 = this.handler;
            if (handler2 != null) {
                handler2.removeCallbacks(runnable);
            }
        }
        cancelPendingCallback();
        // States 3 and 0 are the ones this method emits during and after teardown, so a second
        // reset in either state is ignored.
        if (isInState(3) || isInState(0)) {
            Logger.warn(this.logTag, "reqDisconnect", "invalid state");
            return;
        }
        Logger.debug(this.logTag, "reqDisconnect", "");
        emitState(3, i, null);
        setClusterMerging(true);
        // The network request is released first, then the discovery session, then the Aware
        // session; each reference is nulled so later calls see no session.
        if (this.ndpCount > 0) {
            this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            this.ndpCount = 0;
        }
        DiscoverySession discoverySession = this.discoverySession;
        if (discoverySession != null) {
            discoverySession.close();
            this.discoverySession = null;
        }
        WifiAwareSession wifiAwareSession = this.wifiAwareSession;
        if (wifiAwareSession != null) {
            wifiAwareSession.close();
            this.wifiAwareSession = null;
        }
        // After state 0 the connector stays terminating and both pending flags are cleared, so
        // work that start deferred before the reset is dropped.
        emitState(0, i, null);
        this.terminating = true;
        this.reconnectPending = false;
        this.networkPending = false;
        new Handler(Looper.getMainLooper()).postDelayed(new SwitchTask(this, 0), 3000L);
    }

    @Override
    public final void onConnecting(int mode) {
        // Role 0 is the subscriber and any other value the publisher; the log tag is rebuilt only
        // when the role actually changes.
        if (this.role != mode) {
            this.role = mode;
            this.logTag = this.role == 0 ? "AwareSubscriber" : "AwarePublisher";
        }
    }

    @Override
    public final void onRelease() {
    }

    /**
     * Removes pendingRunnable only if it is currently queued on the handler; a null runnable or a
     * null handler makes this a no-op.
     */
    public final void cancelPendingCallback() {
        boolean hasCallbacks;
        ActionRunner runnable = this.pendingRunnable;
        if (runnable == null || this.handler == null) {
            hasCallbacks = false;
        } else {
            hasCallbacks = this.handler.hasCallbacks(runnable);
        }
        if (hasCallbacks) {
            ActionRunner runnable2 = this.pendingRunnable;
            if (runnable2 != null && this.handler != null) {
                this.handler.removeCallbacks(runnable2);
            }
        }
    }

    public final boolean isAvailable() {
        if (this.connectivityManager == null || this.wifiAwareManager == null) {
            Logger.warn(this.logTag, "isAvailable", "invalid resources");
            return false;
        }
        return true;
    }

    public final boolean isPublisher() {
        return !(this.role == 0);
    }

    public final void setupNdp(PeerHandle peerHandle) {
        // Only one data path is requested at a time: any ndpCount above 0 returns at once.
        if (this.ndpCount > 0 || !isAvailable()) {
            return;
        }
        DiscoverySession discoverySession = this.discoverySession;
        if (discoverySession == null) {
            Logger.warn(this.logTag, "setupNdp", "null session");
            return;
        }
        WifiAwareNetworkSpecifier build;
        try {
            // The Builder checks the session and passphrase; an IllegalArgumentException or
            // IllegalStateException here is logged and no network is requested.
            build = new WifiAwareNetworkSpecifier.Builder(discoverySession, peerHandle).setPskPassphrase(this.passphrase).build();
        } catch (IllegalArgumentException | IllegalStateException e) {
            Logger.warn(this.logTag, "setupNdp", "exception - " + e.getMessage());
            return;
        }
        // Transport type 5 is NetworkCapabilities.TRANSPORT_WIFI_AWARE. The 15000 ms timeout makes
        // the platform call onUnavailable on networkCallback if no data path comes up in time.
        NetworkRequest build2 = new NetworkRequest.Builder().addTransportType(5).setNetworkSpecifier(build).build();
        this.connectivityManager.requestNetwork(build2, this.networkCallback, 15000);
    }

    public final void sendMessage(PeerHandle peerHandle, String str) {
        if (this.discoverySession == null) {
            Logger.warn(this.logTag, "sendMessage", "invalid session");
            return;
        }
        if (this.netId == null) {
            Logger.warn(this.logTag, "sendMessage", "invalid NetId");
            return;
        }
        // The peer handle's hash code doubles as the message id, and the payload is str, a slash
        // and the net id in UTF-8; for example, str "pub" with netId "7" sends the 5 bytes
        // "pub/7".
        int hashCode = peerHandle.hashCode();
        byte[] bytes = (str + "/" + this.netId).getBytes(StandardCharsets.UTF_8);
        Logger.info(this.logTag, "sendMessage", "(" + hashCode + ") " + Logger.mask(this.netId));
        this.discoverySession.sendMessage(peerHandle, hashCode, bytes);
    }

    public final void setClusterMerging(boolean enabled) {
        if (!isAvailable()) {
            return;
        }
        try {
            // The vendor manager class and its setClusterMergingEnabled(boolean) are looked up by
            // reflection; when the class or method is missing or the call fails, the error is
            // logged and nothing is thrown.
            Class.forName("com.samsung.android.wifi.aware.SemWifiAwareManager").getMethod("setClusterMergingEnabled", Boolean.TYPE).invoke(this.context.getSystemService("sem_wifi_aware"), Boolean.valueOf(enabled));
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            Logger.error(this.logTag, "setClusterMerginEnabled", "exception - " + e.getMessage());
        } catch (InvocationTargetException | IllegalAccessException e2) {
            Logger.error(this.logTag, "setClusterMerginEnabled", "invoke exception - " + e2.getMessage());
        }
    }
}
