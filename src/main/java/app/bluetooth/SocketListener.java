/*
 * Receives notice when a Bluetooth socket connects or closes.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;

public interface SocketListener {
    void onSocketConnected(BluetoothSocket bluetoothSocket);

    void onSocketClosed(BluetoothSocket bluetoothSocket);
}
