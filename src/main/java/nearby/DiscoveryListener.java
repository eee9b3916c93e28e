/*
 * Wi-Fi Aware discovery callback that runs a two-message handshake before each side calls
 * setupNdp. A subscriber that discovers the service sends cast_ready_host and posts a retry
 * ActionRunner one second later. The publisher answers that message by calling setupNdp and
 * sending ndp_setup_req_host. The subscriber, on receiving it, cancels the retry and calls
 * setupNdp too. Started sessions are stored on the connection only when they match its role.
 */
package nearby;

import android.net.wifi.aware.DiscoverySessionCallback;
import android.net.wifi.aware.PeerHandle;
import android.net.wifi.aware.PublishDiscoverySession;
import android.net.wifi.aware.SubscribeDiscoverySession;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.bluetooth.subscriber.ActionRunner;
import app.ble.callbacks.ScanLogMessage;
import app.wifi.WifiAwareConnection;
import logging.Logger;

public final class DiscoveryListener extends DiscoverySessionCallback
{
    public final WifiAwareConnection connector;

    public DiscoveryListener(WifiAwareConnection wifiaware)
    {
        super();
        connector = wifiaware;
    }

    @Override
    public final void onMessageReceived(PeerHandle peerhandle, byte abyte0[])
    {
        // The payload is decoded as UTF-8 and matched with contains, so extra text around a
        // keyword still matches.
        String msg = new String(abyte0, StandardCharsets.UTF_8);
        if (connector.isPublisher())
        {
            if (!msg.contains("cast_ready_host"))
            {
                return;
            }
            Logger.info(connector.logTag, "onMessageReceived", "MSG_REQ_READY_NDP");
            // The publisher sets up its side first, then sends the subscriber the message that
            // makes it do the same.
            connector.setClusterMerging(false);
            connector.setupNdp(peerhandle);
            connector.sendMessage(peerhandle, "ndp_setup_req_host");

        }
        else
        {
            if (!msg.contains("ndp_setup_req_host"))
            {
                return;
            }
            Logger.info(connector.logTag, "onMessageReceived", "MSG_RES_READY_NDP");
            connector.cancelPendingCallback();
            connector.setupNdp(peerhandle);
        }
    }

    @Override
    public final void onMessageSendFailed(int i)
    {
        if (connector.isPublisher())
        {
            Logger.warn(connector.logTag, "onMessageSendFailed", (new StringBuilder()).append("MSG_RES_READY_NDP(").append(i).append(")").toString());
            return;
        }

        Logger.warn(connector.logTag, "onMessageSendFailed", (new StringBuilder()).append("MSG_REQ_READY_NDP(").append(i).append(")").toString());
        // On a subscriber send failure, a retry still queued on the handler is taken off the queue
        // and run at once. With no queued retry, or no handler, the connection resets with 2.
        boolean bool1 = false;
        if (connector.pendingRunnable != null)
        {
            boolean bool = false;
            if (connector.handler != null)
            {
                bool = connector.handler.hasCallbacks(connector.pendingRunnable);
            }
            bool1 = bool;
        }
        if (bool1)
        {
            connector.cancelPendingCallback();
            connector.pendingRunnable.run();
            return;
        }

        connector.reset(2);
    }

    @Override
    public final void onMessageSendSucceeded(int i)
    {
        if (connector.isPublisher())
        {
            Logger.debugLazy(connector.logTag, "onMessageSendSucceeded", new ScanLogMessage(i, 7));
            return;
        }

        Logger.debugLazy(connector.logTag, "onMessageSendSucceeded", new ScanLogMessage(i, 8));
        // Once the subscriber's message is delivered, the pending retry is cancelled.
        connector.cancelPendingCallback();
    }

    @Override
    public final void onPublishStarted(PublishDiscoverySession publishdiscoverysession)
    {
        // A publish session is kept only by a publisher. onSubscribeStarted mirrors this for
        // subscribers.
        if (connector.isPublisher())
        {
            connector.discoverySession = publishdiscoverysession;
        }
    }

    @Override
    public final void onServiceDiscovered(PeerHandle peerhandle, byte abyte0[], List<byte[]> list)
    {
        // Only a subscriber acts on discovery. It cancels any earlier retry before creating an
        // ActionRunner for this peer. The runner is posted for 1000 ms only if a handler exists.
        if (!connector.isPublisher())
        {
            Logger.info(connector.logTag, "onServiceDiscovered", "-");
            connector.setClusterMerging(false);
            connector.sendMessage(peerhandle, "cast_ready_host");
            connector.cancelPendingCallback();
            connector.pendingRunnable = new ActionRunner(connector, peerhandle, 3);
            if (connector.handler != null)
            {
                connector.handler.postDelayed(connector.pendingRunnable, 1000L);
            }
        }
    }

    @Override
    public final void onSubscribeStarted(SubscribeDiscoverySession subscribediscoverysession)
    {
        if (!connector.isPublisher())
        {
            connector.discoverySession = subscribediscoverysession;
        }
    }
}
