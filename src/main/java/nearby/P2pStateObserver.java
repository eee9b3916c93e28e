/*
 * Observer that keeps a WifiDirectLink in step with Wi-Fi Direct state published by P2pHelper. The
 * notification object is only an event code; the state itself is read from P2pHolder.instance.
 * Code 1 updates the enabled flag, which may start or reset the link. Code 2 recomputes groupReady
 * and checks the current group against networkName. A match cancels the timeout and reports the
 * connection, and a lost or failed group resets the link. The group is saved at the end so the
 * next notification compares against it.
 */
package nearby;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;

import java.util.Observable;
import java.util.Observer;

import app.wifi.WifiDirectLink;
import logging.Logger;
import p2p.P2pHelper;
import p2p.P2pHolder;

public final class P2pStateObserver implements Observer
{
    public final WifiDirectLink owner;

    public P2pStateObserver(WifiDirectLink wifidirect)
    {
        super();
        owner = wifidirect;
    }

    @Override
    public final void update(Observable observable, Object obj)
    {
        if (!(observable instanceof P2pHelper))
        {
            return;
        }
        if (obj instanceof Integer)
        {
            Integer integer = (Integer)obj;
            if (integer.intValue() == 1)
            {
                boolean flag1 = P2pHolder.instance.enabled;
                // Acts only on a real change, so repeated identical notifications neither start
                // nor reset the link again.
                if (flag1 != owner.wifiEnabled)
                {
                    owner.wifiEnabled = flag1;
                    Logger.info(owner.logTag, "onStateChanged", (new StringBuilder()).append("isP2pEnabled is updated : ").append(flag1).toString());
                    if (flag1)
                    {
                        // start runs only if an enable was requested earlier, and that request is
                        // consumed here.
                        if (owner.enableRequested)
                        {
                            owner.enableRequested = false;
                            owner.start();
                        }
                    } else
                    {
                        owner.enableRequested = false;
                        owner.reset(1);
                    }
                }
            } else
            if (integer.intValue() == 2)
            {
                P2pHelper holder = P2pHolder.instance;
                boolean flag;
                // Ready needs both an owner address and a host address.
                if (holder.ownerAddress != null && holder.hostAddress != null)
                {
                    flag = true;
                } else
                {
                    flag = false;
                }
                owner.groupReady = flag;
                WifiP2pGroup wifip2pgroup = holder.group;
                boolean flag2;
                if (owner.isAvailable() && owner.groupReady)
                {
                    flag2 = true;
                } else
                {
                    flag2 = false;
                }
                Logger.info(owner.logTag, "onConnectionChanged", (new StringBuilder()).append(flag2).append(", ").append(wifip2pgroup != null ? (Object) Boolean.valueOf(wifip2pgroup.isGroupOwner()) : "").toString());
                if (owner.isAvailable() && owner.groupReady && wifip2pgroup != null)
                {
                    boolean flag3;
                    if (wifip2pgroup.isGroupOwner())
                    {
                        // As group owner, a match needs at least one client and a network name
                        // containing networkName. As a client, the owner's device name must
                        // contain it. For example, networkName ab12 matches the group DIRECT-ab12,
                        // which is the name PeerListHandler connects with.
                        String groupName = wifip2pgroup.getNetworkName();
                        flag3 = wifip2pgroup.getClientList().size() != 0 && groupName != null && owner.networkName != null && groupName.contains(owner.networkName);
                    } else
                    {
                        WifiP2pDevice groupOwner = wifip2pgroup.getOwner();
                        flag3 = groupOwner != null && groupOwner.deviceName != null && owner.networkName != null && groupOwner.deviceName.contains(owner.networkName);
                    }
                    if (flag3)
                    {
                        Logger.info(owner.logTag, "onConnectionChanged", "Target is connected");
                        WifiDirectLink wifidirect = owner;
                        boolean flag4;
                        // The timeout runnable is removed only if it is queued, since there is
                        // nothing to cancel otherwise.
                        if (wifidirect.handler == null)
                        {
                            flag4 = false;
                        } else
                        {
                            flag4 = wifidirect.handler.hasCallbacks(wifidirect.timeoutRunnable);
                        }
                        if (flag4)
                        {
                            WifiDirectLink wifidirect1 = owner;
                            if (wifidirect1.handler != null)
                            {
                                wifidirect1.handler.removeCallbacks(wifidirect1.timeoutRunnable);
                            }
                        }
                        // A group owner reports state 2 at once with no address. A client asks for
                        // connection info, which peersListener receives.
                        if (wifip2pgroup.isGroupOwner())
                        {
                            owner.emitState(2, 0, null);
                        } else
                        {
                            WifiDirectLink wifidirect2 = owner;
                            wifidirect2.p2pManager.requestConnectionInfo(wifidirect2.channel, wifidirect2.peersListener);
                        }
                    } else
                    {
                        if (wifip2pgroup.isGroupOwner())
                        {
                            // owner.group still holds the group from the previous notification. If
                            // that group had clients, the link resets with 1 and the new group is
                            // not saved.
                            WifiP2pGroup wifip2pgroup1 = owner.group;
                            if (wifip2pgroup1 != null && wifip2pgroup1.getClientList().size() != 0)
                            {
                                Logger.warn(owner.logTag, "onConnectionChanged", "zero clients -> disconnect");
                                owner.enableRequested = false;
                                owner.reset(1);
                                return;
                            }
                            // A group seen for the first time without a match is only logged.
                            if (owner.group == null)
                            {
                                Logger.info(owner.logTag, "onConnectionChanged", "Group started");
                                Logger.info(owner.logTag, "handleGroupStarted", "RendaVo not use GROUP_STARTED state, just ignore it.");
                            }
                        }
                    }
                } else if (owner.group != null)
                {
                    Logger.warn(owner.logTag, "onConnectionChanged", "disconnected");
                    owner.enableRequested = false;
                    owner.reset(1);
                } else if (holder.detailedState == NetworkInfo.DetailedState.FAILED)
                {
                    Logger.warn(owner.logTag, "onConnectionChanged", "failed");
                    owner.enableRequested = false;
                    owner.reset(1);
                }
                // Saved after all the checks, so the branches above compared against the previous
                // notification's group.
                owner.group = wifip2pgroup;
            }
        }
    }
}
