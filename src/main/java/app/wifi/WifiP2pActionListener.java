/*
 * Reports the outcome of one WifiP2pManager request back to its WifiDirectLink, with type
 * selecting which request it stands for. Failures of types 0 and 1 reset the link with codes 3 and
 * 4. Type 2 resets with code 7 for any reason other than 0 (WifiP2pManager.ERROR), and other types
 * only log. Successes of type 2 and above set the owner's discovering flag.
 */
package app.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import logging.Logger;

public final class WifiP2pActionListener implements WifiP2pManager.ActionListener {

    public final int type;

    public final WifiDirectLink owner;

    public WifiP2pActionListener(WifiDirectLink WifiDirectLink, int i) {
        this.type = i;
        this.owner = WifiDirectLink;
    }

    private final void resetType() {
    }

    private final void releaseOwner() {
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.ActionListener
    public final void onFailure(int i) {
        switch (this.type) {
            case 0:
                WifiDirectLink wifiDirectLink = this.owner;
                Logger.warn(wifiDirectLink.logTag, "createGroup", "onFailure - " + i);
                wifiDirectLink.reset(3);
                return;
            case 1:
                this.owner.reset(4);
                return;
            case 2:
                WifiDirectLink wifiDirectLink2 = this.owner;
                Logger.warn(wifiDirectLink2.logTag, "startScan", "onFailure " + i);
                // Reason 0 is only logged, leaving the link without a reset.
                if (i != 0) {
                    wifiDirectLink2.reset(7);
                    return;
                }
                return;
            default:
                Logger.warn(this.owner.logTag, "discoverPeerOnSpecificFrequency", "onFailure - " + i);
                return;
        }
    }

    @Override
    public final void onSuccess() {
        switch (this.type) {
            case 0:
                // Types 0 and 1 change nothing on success.
                break;
            case 1:
                break;
            case 2:
                this.owner.discovering = true;
                return;
            default:
                this.owner.discovering = true;
                return;
        }
    }
}
