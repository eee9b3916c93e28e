/*
 * Wi-Fi Direct connection-info callback. When the info has a group owner address and the link is
 * available with its group ready, it reports state 2 with that host address as an Inet4Address
 * pair through emitState. In every other case it only logs.
 */
package nearby;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Pair;

import app.wifi.WifiDirectLink;
import logging.Logger;

public final class GroupInfoListener
    implements WifiP2pManager.ConnectionInfoListener
{
    public final WifiDirectLink owner;

    public GroupInfoListener(WifiDirectLink wifidirect)
    {
        super();
        owner = wifidirect;
    }

    @Override
    public final void onConnectionInfoAvailable(WifiP2pInfo wifip2pinfo)
    {
        if (wifip2pinfo != null && wifip2pinfo.groupOwnerAddress != null && owner.isAvailable() && owner.groupReady)
        {
            String s = wifip2pinfo.groupOwnerAddress.getHostAddress();
            // A null or empty host string is rejected before emitState, so no empty address is
            // reported.
            if (s == null || s.isEmpty())
            {
                Logger.warn(owner.logTag, "ConnectionInfoListener", "invalid ip");
                return;
            }
            Logger.info(owner.logTag, "ConnectionInfoListener", Logger.maskIp(s));
            owner.emitState(2, 0, new Pair("Inet4Address", s));
            return;
        } else
        {
            Logger.warn(owner.logTag, "ConnectionInfoListener", "invalid state");
            return;
        }
    }
}
