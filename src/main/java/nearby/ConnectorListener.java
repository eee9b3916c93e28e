/*
 * Callbacks through which a connector reports a failed connect for a device, and each state change
 * with its detail pair.
 */
package nearby;

import android.util.Pair;

import ble.device.BleDeviceState;
import net.NetConnection;

public interface ConnectorListener {
    void onConnectFailed(BleDeviceState bleDeviceState);

    void onStateChanged(NetConnection netConnection, int i, Pair<String, String> pair);
}
