/*
 * Ties one device state to a SubscriberManager: a socket-close notification is passed to the
 * manager's connection pool with that state, and connect notifications are ignored.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothSocket;

import app.bluetooth.SocketListener;
import ble.device.BleDeviceState;

public final class SocketCallback implements SocketListener {
    public final SubscriberManager manager;
    public final BleDeviceState request;

    public SocketCallback(SubscriberManager manager, BleDeviceState request) {
        this.manager = manager;
        this.request = request;
    }

    /**
     * @param socket the connected BtSocket.
     */
    @Override
    public final void onSocketConnected(BluetoothSocket socket) {
        // no op
    }

    /**
     * @param socket the closed BtSocket.
     */
    @Override
    public final void onSocketClosed(BluetoothSocket socket) {
        // Passes the stored device state along with the closed socket, so the pool knows which
        // device the socket belongs to.
        manager.connectionPool.connectSocket(request, socket);
    }
}
