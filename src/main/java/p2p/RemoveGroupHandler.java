/*
 * Receives the result of removeGroup. Success is only logged; on failure fresh network info is
 * requested, so the DISCONNECTING state that removeGroup set ahead of time is replaced by the real
 * one.
 */
package p2p;

import messages.LogMessage;
import logging.Logger;

import android.net.wifi.p2p.WifiP2pManager;

public final class RemoveGroupHandler implements WifiP2pManager.ActionListener {
    public RemoveGroupHandler() {
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onSuccess() {
        Logger.logLazy("P2pHelper", "removeGroup", new LogMessage(5));
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onFailure(int reason) {
        Logger.warn("P2pHelper", "removeGroup", "onFailure - " + reason);
        P2pHelper h2 = P2pHolder.instance;
        if (P2pHelper.isReady()) {
            h2.getManager().requestNetworkInfo(h2.getChannel(), new NetworkInfoHandler(h2));
        }
    }
}
