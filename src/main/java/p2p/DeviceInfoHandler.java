/*
 * Receives this device's Wi-Fi P2P info, requested by P2pHelper.refreshDeviceAddress, and stores
 * its address in the helper, which logs the address masked.
 */
package p2p;

import wireless.MacAddresses;
import logging.Logger;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

public final class DeviceInfoHandler implements WifiP2pManager.DeviceInfoListener {
    public final P2pHelper helper;

    public DeviceInfoHandler(P2pHelper helper) {
        this.helper = helper;
    }

    @Override // android.net.wifi.p2p.WifiP2pManager.DeviceInfoListener
    public final void onDeviceInfoAvailable(WifiP2pDevice device) {
        // Only the first address is kept; later callbacks are ignored once deviceAddress is set.
        if (this.helper.deviceAddress == null && device != null) {
            this.helper.deviceAddress = device.deviceAddress;
            // A null or empty address is replaced by the fallback.
            if (this.helper.deviceAddress == null || this.helper.deviceAddress.isEmpty()) {
                this.helper.deviceAddress = MacAddresses.fallback();
            }
            Logger.notice("P2pHelper", "DeviceInfoListener", "P2pMac : " + Logger.maskAddress(this.helper.deviceAddress));
        }
    }
}
