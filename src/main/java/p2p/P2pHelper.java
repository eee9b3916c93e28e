/*
 * Tracks Wi-Fi Direct state in one shared instance, P2pHolder.instance, and sends changes to
 * Observers with the argument 2. When the first observer registers, a broadcast receiver is
 * installed and the current P2P state and network info are requested. The handler classes write
 * their answers into the public fields, and NetworkInfoHandler goes on to refreshGroupInfo and
 * then updateGroup. The manager and channel are created on first use and cached; if creation
 * fails, the next call tries again.
 */
package p2p;

import app.ble.ConnectivityReceiver;
import app.util.ContextUtil;
import wireless.MacAddresses;
import logging.Logger;

import android.content.Context;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

public final class P2pHelper extends Observable {
    public static final int defaultState = 0;
    /**
     * Set once by DeviceInfoHandler or by the fallback; refreshDeviceAddress asks only while it is
     * null or empty.
     */
    public String deviceAddress;
    public boolean enabled;
    public boolean connected;
    /**
     * Written by NetworkInfoHandler; removeGroup sets DISCONNECTING before the result arrives, and
     * the field stays null until the first network info comes in.
     */
    public NetworkInfo.DetailedState detailedState;
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;
    public String hostAddress;
    public String ownerAddress;
    public WifiP2pGroup group;
    public final Object lock = new Object();
    public final GroupInfoHandler groupInfoListener = new GroupInfoHandler(this);
    public final DeviceInfoHandler deviceInfoListener = new DeviceInfoHandler(this);
    public final ConnectivityReceiver broadcastReceiver = new ConnectivityReceiver(1, this);

    public static void register(Observer o2) {
        P2pHelper m2 = P2pHolder.instance;
        synchronized (m2.lock) {
            m2.addObserver(o2);
            // Receiver set-up and the first requests run only when the first observer arrives;
            // addObserver skips an observer that is already present, so a repeat call doesn't
            // register the receiver twice.
            if (m2.countObservers() == 1) {
                IntentFilter intents = new IntentFilter();
                intents.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
                intents.addAction("android.net.wifi.p2p.STATE_CHANGED");
                ContextUtil.context.registerReceiver(m2.broadcastReceiver, intents, 2);
                // Each isReady check may create the manager and channel; the two answers go to
                // P2pStateHandler and NetworkInfoHandler.
                if (isReady()) {
                    m2.getManager().requestP2pState(m2.getChannel(), new P2pStateHandler(m2));
                }
                if (isReady()) {
                    m2.getManager().requestNetworkInfo(m2.getChannel(), new NetworkInfoHandler(m2));
                }
            }
        }
    }

    public static void unregister(Observer o2) {
        P2pHelper m2 = P2pHolder.instance;
        synchronized (m2.lock) {
            m2.deleteObserver(o2);
            // The receiver is dropped when the last observer leaves; the IllegalArgumentException
            // raised when it isn't registered is ignored.
            if (m2.countObservers() == 0) {
                try {
                    ContextUtil.context.unregisterReceiver(m2.broadcastReceiver);
                } catch (IllegalArgumentException e2) {
                }
            }
        }
    }

    public static void removeGroup() {
        P2pHelper m2 = P2pHolder.instance;
        // A null state, before any network info has arrived, doesn't match, so removal still goes
        // ahead.
        if (m2.detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
            Logger.warn("P2pHelper", "removeGroup", "disconnected state");
            return;
        }
        WifiP2pManager manager = m2.getManager();
        WifiP2pManager.Channel channel = m2.getChannel();
        if (manager == null || channel == null) {
            Logger.warn("P2pHelper", "removeGroup", "manager or channel is null");
        } else {
            manager.removeGroup(channel, new RemoveGroupHandler());
            // Set at once, before the result arrives; on failure RemoveGroupHandler asks for fresh
            // network info to replace it.
            m2.detailedState = NetworkInfo.DetailedState.DISCONNECTING;
        }
    }

    /**
     * Calling getManager and getChannel here creates and caches both.
     */
    public static boolean isReady() {
        P2pHelper m2 = P2pHolder.instance;
        return (m2.getManager() == null || m2.getChannel() == null) ? false : true;
    }

    public final void refreshDeviceAddress() {
        // Runs only for packages other than one fixed name, and only when ready, enabled and
        // without an address.
        if (!"com.samsung.android.rendavo".equals(ContextUtil.context.getPackageName()) && isReady() && this.enabled && (this.deviceAddress == null || this.deviceAddress.isEmpty())) {
            try {
                // On SDK 32 or lower the framework is asked and DeviceInfoHandler stores the
                // answer; above that the fallback is used at once. A SecurityException leaves the
                // address unset, so a later call retries.
                if (Build.VERSION.SDK_INT <= 32) {
                    getManager().requestDeviceInfo(P2pHolder.instance.channel, P2pHolder.instance.deviceInfoListener);
                } else {
                    this.deviceAddress = MacAddresses.fallback();
                }
            } catch (SecurityException e2) {
                Logger.warn("P2pHelper", "requestDeviceInfo", e2.getMessage());
            }
        }
    }

    public final void refreshGroupInfo() {
        // If connected and ready, group info is requested and updateGroup handles it; if connected
        // but not ready, nothing changes and no one is notified; if not connected, the group
        // fields are cleared and observers are told.
        if (this.connected) {
            if (isReady()) {
                try {
                    getManager().requestGroupInfo(P2pHolder.instance.channel, P2pHolder.instance.groupInfoListener);
                    return;
                } catch (SecurityException e2) {
                    Logger.warn("P2pHelper", "requestGroupInfo", e2.getMessage());
                    return;
                }
            }
            return;
        }
        this.hostAddress = null;
        this.ownerAddress = null;
        this.group = null;
        setChanged();
        notifyObservers(2);
    }

    public static void updateGroup(P2pHelper helper, WifiP2pGroup group) {
        // A null group or owner leaves every field as it was and notifies no one.
        if (group != null && group.getOwner() != null) {
            // first non-loopback IPv4 address of a p2p interface
            String ip = null;
            try {
                Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();
                outer:
                while (true) {
                    if (!niEnum.hasMoreElements()) {
                        break;
                    }
                    NetworkInterface networkInterface = niEnum.nextElement();
                    if (networkInterface.getName().contains("p2p")) {
                        Enumeration<InetAddress> inetEnum = networkInterface.getInetAddresses();
                        while (true) {
                            if (!inetEnum.hasMoreElements()) {
                                break;
                            }
                            InetAddress inetAddress = inetEnum.nextElement();
                            if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                                ip = inetAddress.getHostAddress();
                                break outer;
                            }
                        }
                    }
                }
            } catch (SocketException | NullPointerException e2) {
                Logger.warn("P2pHelper", "getHostAddress", "Exception " + e2.getMessage());
            }
            helper.hostAddress = ip;
            helper.ownerAddress = group.getOwner().deviceAddress;
            String name = group.getNetworkName();
            boolean isGO = group.isGroupOwner();
            int freq = group.getFrequency();
            helper.group = group;
            Logger.notice("P2pHelper", "GroupInfoListener", "GO Addr : " + Logger.maskAddress(helper.ownerAddress) + ", ip : " + Logger.maskIp(helper.hostAddress) + ", isGroupOwner : " + isGO + ", freq : " + freq);
            helper.setChanged();
            helper.notifyObservers(2);
        }
    }

    public final WifiP2pManager.Channel getChannel() {
        if (getManager() == null) {
            return null;
        }
        Context context = ContextUtil.context;
        // Created once with the main looper and no channel listener, then cached; a null result is
        // retried on the next call.
        if (this.channel == null && (this.channel = getManager().initialize(context, context.getMainLooper(), null)) == null) {
            Logger.warn("P2pHelper", "getP2pChannel", "failed to get WifiP2pManager.Channel");
        }
        return this.channel;
    }

    public final WifiP2pManager getManager() {
        if (this.manager == null) {
            // Above SDK 32 the manager is fetched only when the NEARBY_WIFI_DEVICES check doesn't
            // return -1; a missing manager isn't cached, so each call tries again.
            if (Build.VERSION.SDK_INT <= 32 || ContextUtil.context.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != -1) {
                this.manager = (WifiP2pManager) ContextUtil.context.getSystemService("wifip2p");
                if (this.manager == null) {
                    Logger.warn("P2pHelper", "getP2pManager", "failed to get WifiP2pManager");
                }
            } else {
                Logger.warn("P2pHelper", "getP2pManager", "no NEARBY_WIFI_DEVICES permission");
            }
        }
        return this.manager;
    }

    /**
     * Sets the protected changed flag for callers outside this subclass; observers hear of it only
     * at a later notifyObservers.
     */
    public static void markChanged(P2pHelper helper) {
        helper.setChanged();
    }
}
