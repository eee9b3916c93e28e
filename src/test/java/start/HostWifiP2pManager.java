package start;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * The host's Wi-Fi P2P radio for the start and the tests: Robolectric's shadow plus the calls it
 * leaves to the real framework, which needs a system service that Robolectric has not.
 */
@Implements(WifiP2pManager.class)
public class HostWifiP2pManager extends ShadowWifiP2pManager {
    public static int p2pState = WifiP2pManager.WIFI_P2P_STATE_ENABLED;

    @Implementation
    protected void requestP2pState(WifiP2pManager.Channel channel, WifiP2pManager.P2pStateListener listener) {
        listener.onP2pStateAvailable(p2pState);
    }

    /** Discovery starts and stops, connects are cancelled; the host has no P2P peers to report. */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discoverPeers(channel, listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discoverPeers(channel, listener);
    }

    @Implementation
    protected void requestNetworkInfo(WifiP2pManager.Channel channel, WifiP2pManager.NetworkInfoListener listener) {
        listener.onNetworkInfoAvailable(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                13, 0, true, NetworkInfo.State.DISCONNECTED));
    }
}
