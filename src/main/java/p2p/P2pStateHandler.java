/*
 * Handles the answer to the requestP2pState sent when the first observer registers, logs the
 * state, then tries to fetch the device address.
 */
package p2p;

import app.ble.callbacks.ScanLogMessage;
import logging.Logger;

import android.net.wifi.p2p.WifiP2pManager;

public final class P2pStateHandler implements WifiP2pManager.P2pStateListener {
    public final P2pHelper helper;

    public P2pStateHandler(P2pHelper helper) {
        this.helper = helper;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.P2pStateListener
    public final void onP2pStateAvailable(int state) {
        P2pHelper helper = this.helper;
        // enabled is true only when the reported state equals 2; refreshDeviceAddress does nothing
        // while it is false.
        helper.enabled = state == 2;
        Logger.logLazy("P2pHelper", "checkEnabled", new ScanLogMessage(state, 5));
        helper.refreshDeviceAddress();
    }
}
