/*
 * Wi-Fi Aware attach callback. When a session attaches, it stores the session on the
 * WifiAwareConnection and starts discovery on it: a publisher publishes and any other role
 * subscribes. netId is the service name, and the connection's discoveryCallback receives the
 * results.
 */
package nearby;

import android.net.wifi.aware.AttachCallback;
import android.net.wifi.aware.PublishConfig;
import android.net.wifi.aware.SubscribeConfig;
import android.net.wifi.aware.WifiAwareSession;
import app.wifi.WifiAwareConnection;
import logging.Logger;

public final class AttachListener extends AttachCallback
{
    public final WifiAwareConnection connector;

    public AttachListener(WifiAwareConnection wifiaware)
    {
        super();
        connector = wifiaware;
    }

    @Override
    public final void onAttachFailed()
    {
        Logger.failure(connector.logTag, "onAttachFailed", "-");
    }

    @Override
    public final void onAttached(WifiAwareSession wifiawaresession)
    {
        // An attach result is used only in state 1. Otherwise the session is closed so it is not
        // left open unused.
        if (!connector.isInState(1))
        {
            Logger.warn(connector.logTag, "onAttached", "invalid state");
            wifiawaresession.close();
            return;
        }
        // The session is stored before netId is checked, so a missing netId still leaves it on the
        // connection, with no publish or subscribe started.
        connector.wifiAwareSession = wifiawaresession;
        if (connector.isPublisher())
        {
            if (connector.netId == null)
            {
                Logger.warn(connector.logTag, "publish", "invalid NetId");
                return;
            }
            wifiawaresession.publish((new PublishConfig.Builder()).setServiceName(connector.netId).build(), connector.discoveryCallback, null);
            return;
        }
        if (connector.netId == null)
        {
            Logger.warn(connector.logTag, "subscribe", "invalid NetId");
            return;
        }
        wifiawaresession.subscribe((new SubscribeConfig.Builder()).setServiceName(connector.netId).build(), connector.discoveryCallback, null);
    }
}
