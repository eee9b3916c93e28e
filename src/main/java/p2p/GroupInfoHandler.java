/*
 * Receives group info requested by P2pHelper.refreshGroupInfo and passes it to updateGroup, which
 * stores the addresses and notifies observers.
 */
package p2p;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public final class GroupInfoHandler implements WifiP2pManager.GroupInfoListener {
    public final P2pHelper helper;

    public GroupInfoHandler(P2pHelper helper) {
        this.helper = helper;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.GroupInfoListener
    public final void onGroupInfoAvailable(WifiP2pGroup group) {
        P2pHelper.updateGroup(this.helper, group);
    }
}
