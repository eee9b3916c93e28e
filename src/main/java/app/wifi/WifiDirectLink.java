/*
 * Drives a Wi-Fi Direct link in one of two roles: with role 0 it creates a group named "DIRECT-"
 * plus a name cut from netId and secured by the passphrase, and otherwise it discovers peers, on
 * the target's channel where the platform allows. prepare must run first to obtain the P2P manager
 * and channel that isAvailable checks before most operations. start performs the role's action and
 * arms a 35-second timeout task on the handler. onReset cancels that timeout, undoes discovery,
 * connecting or the group, and in most cases emits state 0. onConnecting fixes the role, log tag
 * and broadcast filter, and onEvent reschedules a client scan when the target's channel changes.
 */
package app.wifi;

import app.ble.ConnectivityReceiver;
import app.ble.DebugMessageSupplier;
import connection.ConnectionOwner;
import ble.core.BleMessage;
import logging.Logger;
import nearby.ConnectorListener;
import nearby.D2dConnector;
import nearby.GroupInfoListener;
import nearby.P2pStateObserver;
import nearby.PeerListHandler;
import nearby.TimeoutTask;
import p2p.P2pHelper;
import p2p.P2pHolder;
import bluetooth.BluetoothUtil;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import java.lang.reflect.Method;

public final class WifiDirectLink extends D2dConnector {
    public WifiP2pManager p2pManager;

    public WifiManager wifiManager;

    /**
     * Created by initialize in prepare; isAvailable reports false while this or p2pManager is
     * null.
     */
    public WifiP2pManager.Channel channel;

    /**
     * Set by start when Wi-Fi is off; onReset clears it and emits state 0 without tearing anything
     * down.
     */
    public boolean enableRequested;

    /**
     * Read and cleared by onReset to decide whether peer discovery has to be stopped.
     */
    public boolean discovering;

    public WifiP2pGroup group;

    /**
     * Copied from P2pHolder in prepare: true only when both the owner and host addresses are
     * known; onReset clears it.
     */
    public boolean groupReady;

    public boolean wifiEnabled;

    /**
     * At most 25 characters, derived from netId in start, and used both in the group's network
     * name and as the device name.
     */
    public String networkName;

    /**
     * Posted by onEvent after 3 s and by startScan after 5 s of open discovery; each post first
     * removes a pending copy, so at most one is queued.
     */
    public final TimeoutTask scanRunnable = new TimeoutTask(this, 0);

    /**
     * Posted 35 s after each start attempt; start and onReset remove any pending copy first.
     */
    public final TimeoutTask timeoutRunnable = new TimeoutTask(this, 1);

    public final ConnectivityReceiver listener2 = new ConnectivityReceiver(3, this);

    public final P2pStateObserver broadcastReceiver = new P2pStateObserver(this);

    public final GroupInfoListener peersListener = new GroupInfoListener(this);

    public final PeerListHandler connectionListener = new PeerListHandler(this);

    public WifiDirectLink(final Context context, final ConnectionOwner owner, final ConnectorListener listener) {
        super(context, owner, listener);
    }

    @Override
    public final void onStop() {
        Logger.debug(this.logTag, "disconnect", "");
        // Only state 2 goes straight to onReset with reason 0; any other state goes to the
        // superclass reset.
        if (this.isInState(2)) {
            this.onReset(0);
        } else {
            this.reset(0);
        }
    }

    @Override
    public final boolean prepare() {
        this.p2pManager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.groupReady = P2pHolder.instance.ownerAddress != null && P2pHolder.instance.hostAddress != null;
        this.wifiEnabled = P2pHolder.instance.enabled;

        if (this.p2pManager == null) {
            Logger.notice(this.logTag, "initLinkManager", "failed to get WifiP2pManager");
            return false;
        }
        // A null channel listener means no callback is registered for loss of the channel.
        this.channel = this.p2pManager.initialize(this.context, this.context.getMainLooper(), null);
        if (this.channel == null) {
            Logger.notice(this.logTag, "initLinkManager", "failed to initialize channel");
            return false;
        }

        // With the manager ready and both addresses already held, prepare reports false so no new
        // link is set up.
        if (this.isAvailable() && this.groupReady) {
            Logger.notice(this.logTag, "initialize", "has a connection");
            return false;
        }
        Logger.debugLazy(this.logTag, "initialize", new DebugMessageSupplier(12, this));
        return true;
    }

    @Override
    public final void onReceiverRegistered() {
        P2pHelper.register(this.broadcastReceiver);
    }

    @Override
    public final boolean start() {
        if (!this.isAvailable()) {
            return false;
        }
        // Without netId no network name can be built, so start fails before touching Wi-Fi.
        if (netId == null) {
            Logger.warn(this.logTag, "setGroupId", "netId is null");
            return false;
        }

        // An id longer than 25 characters is cut to its first 25, so "DIRECT-" plus the name comes
        // to at most 7 + 25 = 32 characters, the SSID length limit.
        this.networkName = netId.length() > 25 ? netId.substring(0, 25) : netId;

        // With Wi-Fi off, enabling is requested and true is returned without creating a group or
        // scanning, and no timeout is armed.
        if (!this.isAvailable() || !this.wifiEnabled) {
            Logger.info(this.logTag, "reqConnect", "is not enabled");
            this.enableRequested = true;
            if (this.isAvailable() && this.wifiManager != null) {
                this.wifiManager.setWifiEnabled(true);
            }
            return true;
        }

        Logger.info(this.logTag, "reqConnect", this.networkName != null ? Logger.mask(this.networkName) : "null groupId");
        var isSuccess = false;
        if (this.role == 0) {
            if (this.isAvailable()) {
                if (this.passphrase != null) {

                    var configBuilder = new WifiP2pConfig.Builder()
                            .setNetworkName("DIRECT-" + this.networkName)
                            .setPassphrase(this.passphrase);

                    var wifi = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                    if (wifi != null) {
                        var wifiInfo = wifi.getConnectionInfo();
                        if (wifiInfo != null) {
                            var freq = wifiInfo.getFrequency();
                            // A current connection below 5000 MHz, for example 2437 MHz on channel
                            // 6, makes the group ask for the 5 GHz band; 0 or less, or 5000 and
                            // above, leaves the band unset.
                            if (freq > 0 && freq < 5000) {
                                configBuilder.setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_5GHZ);
                            }
                        }
                    }

                    // Set before the call so that only a thrown exception, not the listener's
                    // later result, turns it false.
                    isSuccess = true;
                    var config = configBuilder.build();
                    var action = new WifiP2pActionListener(this, 0);
                    if (this.networkName != null && !this.networkName.isEmpty()) {
                        // The device name takes the same name before the group is created; onReset
                        // restores the name from system settings.
                        this.setDeviceName(this.networkName);
                    }
                    try {
                        this.p2pManager.createGroup(this.channel, config, action);
                    } catch (Exception e) {
                        isSuccess = false;
                        Logger.error(this.logTag, "createGroup", e.getMessage());
                        this.reset(3);
                    }

                    if (isSuccess) {
                        this.emitState(1, 0, null);
                    }
                } else {
                    Logger.warn(this.logTag, "createGroup", "getPassphrase is null");
                }
            }
        } else {
            isSuccess = this.startScan();
        }

        // Removing a pending timeout before posting keeps a single 35 s timeout per attempt, even
        // when the group or scan step failed.
        if (this.handler != null && this.handler.hasCallbacks(this.timeoutRunnable)) {
            this.handler.removeCallbacks(this.timeoutRunnable);
        }
        if (this.handler != null) {
            this.handler.postDelayed(this.timeoutRunnable, 35000L);
        }
        return isSuccess;
    }

    @Override
    public final void onReset(final int reason) {
        if (!isAvailable()) {
            Logger.warn(this.logTag, "reqDisconnect", "not available");
            return;
        }

        this.groupReady = false;
        if (this.enableRequested) {
            this.enableRequested = false;
            this.emitState(0, reason, null);
            Logger.warn(this.logTag, "reqDisconnect", "waiting for onEnabled");
            return;
        }

        Logger.info(this.logTag, "reqDisconnect", "");

        if (this.handler != null && this.handler.hasCallbacks(this.timeoutRunnable)) {
            this.handler.removeCallbacks(this.timeoutRunnable);
        }

        if (this.role == 0) {

            final var contentResolver = this.context.getContentResolver();
            // The name comes from the system table, falling back to the global table; if both lack
            // it, null is passed to setDeviceName.
            var deviceName = Settings.System.getString(contentResolver, "device_name");
            if (deviceName == null) {
                deviceName = Settings.Global.getString(contentResolver, "device_name");
            }
            this.setDeviceName(deviceName);

            // In state 0 only the name is restored: no group removal and no state emission follow.
            if (this.isInState(0)) {
                return;
            }
            P2pHelper.removeGroup();
        } else {
            if (this.isAvailable()) {
                if (this.discovering) {
                    this.discovering = false;
                    if (this.handler != null && this.handler.hasCallbacks(this.scanRunnable)) {
                        this.handler.removeCallbacks(this.scanRunnable);
                    }
                    this.p2pManager.stopPeerDiscovery(this.channel, null);
                }
            }

            // A client still in state 1 cancels the pending connection, while one in state 2
            // removes its group instead.
            if (this.isInState(1)) {
                this.p2pManager.cancelConnect(this.channel, null);
            } else if (this.isInState(2)) {
                P2pHelper.removeGroup();
            }
        }

        // With reason 0 while still in state 2, no state is emitted and group is kept.
        if (reason == 0 && this.isInState(2)) {
            return;
        }
        this.emitState(0, reason, null);
        this.group = null;
    }

    @Override
    public final void onConnecting(final int role) {
        // Nothing changes when the role is the same, so repeated calls keep the existing receiver
        // and filter.
        if (this.role != role) {
            this.role = role;
            this.logTag = (role == 0) ? "DirectGO" : "DirectGC";

            final var filter = new IntentFilter();
            // Only clients listen for peer-list changes; the group owner gets an empty filter.
            if (role == 1) {
                filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            }

            this.receiver = this.listener2;
            this.filter = filter;
        }
    }

    @Override
    public final void onRelease() {
        P2pHelper.unregister(this.broadcastReceiver);
    }

    @Override
    public final void onEvent(int freq) {
        // The group owner never scans, so channel updates do not concern it.
        if (this.role == 0) {
            return;
        }
        Logger.debug(this.logTag, "update", "");

        // While in state 1 or 2 a channel change is ignored.
        if (this.isInState(2) || this.isInState(1)) {
            return;
        }

        final var target = this.request;
        if (target == null) {
            Logger.warn(this.logTag, "updateProperties", "TargetDevice is null");
            return;

        } else if (target.getChannelNumber() == freq) {
            Logger.warn(this.logTag, "updateProperties", "channel number is not changed");
            return;
        }

        target.setChannelNumber(freq);
        if (this.handler != null && this.handler.hasCallbacks(this.scanRunnable)) {
            this.handler.removeCallbacks(this.scanRunnable);
        }
        if (this.handler != null) {
            this.handler.postDelayed(this.scanRunnable, 3000L);
        }
    }

    public final boolean isAvailable() {
        final var state = (this.p2pManager != null && this.channel != null);

        if (!state) {
            Logger.warn(this.logTag, "isAvailable", "Invalid resources");
        }
        return state;
    }

    public final void setDeviceName(final String deviceName) {
        if (!this.isAvailable()) {
            return;
        }

        try {
            // setDeviceName is a hidden API, so it is called through reflection
            var method = WifiP2pManager.class.getMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
            // A null listener leaves the outcome unreported, and a reflection failure is only
            // logged, so callers never see an exception.
            method.invoke(this.p2pManager, this.channel, deviceName, null);
        } catch (ReflectiveOperationException e) {
            Logger.error(this.logTag, "setDeviceName", "ReflectiveException - " + e);
        }
    }

    /**
     * Chooses how to discover from the target's channel number and returns true once a request is
     * issued, before any listener result arrives.
     */
    public final boolean startScan() {
        if (!this.isAvailable() || this.request == null) {
            return false;
        }

        var freq = this.request.getChannelNumber();
        // A negative channel is clamped to 0, which selects discovery on all channels.
        freq = (freq < 0) ? 0 : freq;

        Logger.info(this.logTag, "startScan", String.valueOf(freq));

        final var action = new WifiP2pActionListener(this, 2);

        if (freq == 0) {
            // Open discovery is followed by the scan task 5 s later, replacing any pending one.
            this.p2pManager.discoverPeers(this.channel, action);

            if (this.handler != null && this.handler.hasCallbacks(this.scanRunnable)) {
                this.handler.removeCallbacks(this.scanRunnable);
            }
            if (this.handler != null) {
                this.handler.postDelayed(this.scanRunnable, 5000L);
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (this.p2pManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && this.p2pManager.isChannelConstrainedDiscoverySupported() && this.channel != null) {
                final var manager = this.p2pManager;
                final var channel = this.channel;
                // Convert the Wi-Fi channel number to its center frequency in MHz
                final var freqInMHz = (freq < 32) ? ((freq == 14) ? 2484 : ((freq * 5) + 2407))
                        : ((freq * 5) + 5000);

                final var action2 = new WifiP2pActionListener(this, 3);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    manager.discoverPeersOnSpecificFrequency(channel, freqInMHz, action2);
                }
                return true;
            }
            // When channel-limited discovery is unsupported, discovery on the channel is handed to
            // BluetoothUtil.
            BluetoothUtil.discoverOnChannel(this.context, freq, new BleMessage(this));

        } else {
            try {
                // On API 32 and older the reflective semDiscoverPeers call receives the channel
                // number; a missing method is logged and true is still returned.
                Method sdk = WifiP2pManager.class.getMethod("semDiscoverPeers", WifiP2pManager.Channel.class, int.class, int.class, boolean.class, WifiP2pManager.ActionListener.class);
                sdk.invoke(this.p2pManager, this.channel, 0, freq, false, action);
            } catch (ReflectiveOperationException e) {
                Logger.error(this.logTag, "startScan", "Exception : " + e);
            }
        }
        return true;
    }
}
