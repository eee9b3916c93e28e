/*
 * Stores the connection flag and detailed state from a network-info request in the helper, then
 * calls refreshGroupInfo, which requests group details when connected or clears them when not.
 */
package p2p;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

public final class NetworkInfoHandler implements WifiP2pManager.NetworkInfoListener {
    public final P2pHelper helper;

    public NetworkInfoHandler(P2pHelper helper) {
        this.helper = helper;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.NetworkInfoListener
    public final void onNetworkInfoAvailable(NetworkInfo networkInfo) {
        P2pHelper helper = this.helper;
        helper.connected = networkInfo.isConnected();
        helper.detailedState = networkInfo.getDetailedState();
        helper.refreshGroupInfo();
    }
}
