/*
 * Wi-Fi Direct peer-list callback that finds the target device and connects to it. It acts only on
 * a non-empty list while the link is available, P2P is enabled and no group is ready yet. The
 * first device whose name contains networkName triggers the connect. That stops discovery and its
 * scan runnable, builds a config from DIRECT- plus networkName and the passphrase, requests the
 * connection and reports state 1.
 */
package nearby;

import app.ble.DebugMessageSupplier;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Iterator;

import app.wifi.WifiDirectLink;
import app.wifi.WifiP2pActionListener;
import logging.Logger;

public final class PeerListHandler
    implements WifiP2pManager.PeerListListener
{
    public final WifiDirectLink owner;

    public PeerListHandler(WifiDirectLink wifidirect)
    {
        super();
        owner = wifidirect;
    }

    @Override
    public final void onPeersAvailable(WifiP2pDeviceList wifip2pdevicelist)
    {
        if (wifip2pdevicelist != null && wifip2pdevicelist.getDeviceList().size() != 0)
        {
            boolean flag;
            boolean flag1;
            // flag is true only when the link is available and P2P is enabled.
            if (owner.isAvailable())
            {
                flag = owner.wifiEnabled;
            } else
            {
                flag = false;
            }
            if (flag)
            {
                // Because flag already implies the link is available, flag1 reduces to not
                // groupReady.
                if (!owner.isAvailable())
                {
                    flag1 = true;
                } else
                {
                    flag1 = owner.groupReady ^ true;
                }
                if (flag1)
                {
                    Logger.debugLazy(owner.logTag, "PeerListListener", new DebugMessageSupplier(13, wifip2pdevicelist));
                    Iterator<WifiP2pDevice> iterator = wifip2pdevicelist.getDeviceList().iterator();
                    while (iterator.hasNext())
                    {
                        WifiP2pDevice device = iterator.next();
                        // Devices with null names are skipped. The match is by substring, so
                        // networkName ab12 matches any device name containing ab12.
                        if (device.deviceName == null || !device.deviceName.contains(owner.networkName))
                        {
                            continue;
                        }
                        Logger.info(owner.logTag, "connectP2pPeers", (new StringBuilder()).append("Found! ").append(Logger.maskName(owner.networkName)).toString());
                        // The first match ends the loop either way. If the link is unavailable or
                        // already in state 1, it returns without connecting again.
                        if (!owner.isAvailable() || owner.isInState(1))
                        {
                            return;
                        }

                        owner.discovering = false;
                        WifiDirectLink wifidirect = owner;
                        boolean flag2;
                        if (wifidirect.handler == null)
                        {
                            flag2 = false;
                        } else
                        {
                            flag2 = wifidirect.handler.hasCallbacks(wifidirect.scanRunnable);
                        }
                        // The scan runnable is removed so no new scan starts while the connect is
                        // under way.
                        if (flag2)
                        {
                            WifiDirectLink wifidirect1 = owner;
                            if (wifidirect1.handler != null)
                            {
                                wifidirect1.handler.removeCallbacks(wifidirect1.scanRunnable);
                            }
                        }
                        WifiP2pConfig wifip2pconfig;
                        // With no passphrase there is no config, and the method returns before
                        // connect.
                        if (owner.passphrase == null)
                        {
                            Logger.warn(owner.logTag, "createConnectConfig", "getPassphrase is null");
                            wifip2pconfig = null;
                        } else
                        {
                            wifip2pconfig = (new WifiP2pConfig.Builder()).setNetworkName("DIRECT-" + owner.networkName).setPassphrase(owner.passphrase).build();
                        }
                        if (wifip2pconfig == null)
                        {
                            return;
                        }
                        Logger.info(owner.logTag, "connect", (new StringBuilder()).append(owner.networkName != null ? Logger.maskName(owner.networkName) : "null groupId").append(" / ").append(Logger.maskMac(wifip2pconfig.deviceAddress)).toString());
                        try
                        {
                            // With no manager, the link resets with 4 and no state is emitted.
                            if (owner.p2pManager != null)
                            {
                                owner.p2pManager.connect(owner.channel, wifip2pconfig, new WifiP2pActionListener(owner, 1));
                            } else
                            {
                                owner.reset(4);
                                return;
                            }
                        }
                        catch (SecurityException securityexception)
                        {
                            Logger.warn(owner.logTag, "connect", (new StringBuilder()).append("SecurityException : ").append(securityexception.getMessage()).toString());
                        }
                        // State 1 is reported once the connect request is issued. The
                        // WifiP2pActionListener built with code 1 receives the request's outcome.
                        owner.emitState(1, 0, null);
                        return;
                    }
                }
            }
        }
    }
}
