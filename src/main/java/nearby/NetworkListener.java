/*
 * Network callback for a Wi-Fi Aware data path. A capability change that carries a peer IPv6
 * address reports state 2 with that address. A per-network peer count on the connection drives
 * teardown: onLinkPropertiesChanged counts each network once, and onLost removes it and resets the
 * connection with 1 when the count reaches zero. onUnavailable resets the connection with 5.
 */
package nearby;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.aware.WifiAwareNetworkInfo;
import android.util.Pair;

import java.net.Inet6Address;
import java.util.HashSet;
import java.util.Set;

import app.wifi.WifiAwareConnection;
import logging.Logger;

public final class NetworkListener extends ConnectivityManager.NetworkCallback
{
    public final WifiAwareConnection connector;
    /**
     * Networks already added to ndpCount, so repeated link-property updates for one network add
     * only once.
     */
    private final Set<Network> countedNetworks = new HashSet<>();

    public NetworkListener(WifiAwareConnection wifiaware)
    {
        super();
        connector = wifiaware;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkcapabilities)
    {
        // Capability updates are handled only in state 1.
        if (!connector.isInState(1))
        {
            return;
        }
        // The transport info is cast to WifiAwareNetworkInfo. A null result means no Aware info,
        // so nothing is reported.
        WifiAwareNetworkInfo awareinfo = (WifiAwareNetworkInfo)networkcapabilities.getTransportInfo();
        if (awareinfo == null)
        {
            Logger.warn(connector.logTag, "handleCapabilitiesChanged", "peerAwareInfo is null");
            return;
        }
        Inet6Address inet6address = awareinfo.getPeerIpv6Addr();
        if (inet6address == null)
        {
            Logger.warn(connector.logTag, "handleCapabilitiesChanged", "peerIpv6 is null");
            return;
        }
        Logger.info(connector.logTag, "handleCapabilitiesChanged", (new StringBuilder()).append("### convert peer --> : ").append(Logger.maskIp(inet6address.getHostAddress())).toString());
        connector.emitState(2, 0, new Pair("Inet6Address", inet6address.getHostAddress()));
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkproperties)
    {
        // ndpCount rises here once per network and falls in onLost.
        if (countedNetworks.add(network))
        {
            connector.ndpCount = connector.ndpCount + 1;
        }
        Logger.info(connector.logTag, "onLinkPropertiesChanged", (new StringBuilder()).append("Peer : ").append(connector.ndpCount).append(", [NetId] - ").append(network).toString());
    }

    @Override
    public final void onLost(Network network)
    {
        WifiAwareConnection wifiaware = connector;
        countedNetworks.remove(network);
        // For example, with two networks counted, losing one leaves 1 and keeps the connection.
        // Losing the second reaches 0 and resets with 1.
        wifiaware.ndpCount = wifiaware.ndpCount - 1;
        if (connector.ndpCount == 0)
        {
            connector.reset(1);
        }
        Logger.info(connector.logTag, "onLost", (new StringBuilder()).append("Peer : ").append(connector.ndpCount).append(", [NetId] - ").append(network).toString());
    }

    @Override
    public final void onUnavailable()
    {
        Logger.warn(connector.logTag, "onUnavailable", "-");
        connector.reset(5);
    }
}
