/*
 * Reacts to L2CAP socket events for the owner chosen by kind. Kind 0 casts owner to
 * CasterBleBehavior; in onSocketClosed any other kind casts it to SubscriberBleBehavior. For the
 * caster, a connect clears handoverActive and passes the remote device on, and a close passes the
 * device on and starts a socket listener for the caster's cocServer on the IO executor. The
 * subscriber path binds the socket to the handover target's table entry, informs the handover
 * state machine, and gives the socket to the connection pool.
 */
package app.bluetooth.subscriber;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.bluetooth.SocketListener;
import app.handover.HandoverMachine;
import logging.Logger;
import app.util.ExecutorUtil;
import ble.device.BleDeviceState;
import rendavo.ProtocolHandler;

/** Receives L2CAP socket events; kind selects the owner. */
public final class SocketConnectionListener implements SocketListener {
    public final int kind;
    public final ScanLifecycle owner;

    public SocketConnectionListener(ScanLifecycle owner, int i){
        this.kind=i;
        this.owner = owner;
    }

    private final void notifySocket(BluetoothSocket socket) {}

    @Override
    public final void onSocketConnected(BluetoothSocket socket) {
        switch (this.kind) {
            case 0: {
                CasterBleBehavior caster = (CasterBleBehavior) this.owner;
                caster.handoverActive = false;
                // socket may be null; the device call is then skipped, but handoverActive is still
                // cleared.
                if (socket != null) {
                    BluetoothDevice deviceInfo = socket.getRemoteDevice();
                    CasterBleBehavior.onDeviceDisconnected(caster, deviceInfo);
                }
                return;
            }
            // Other kinds ignore connection events.
            default:
                return;
        }
    }

    @Override
    public final void onSocketClosed(BluetoothSocket socket) {
        switch (this.kind) {
            case 0: {
                BluetoothDevice deviceInfo = socket.getRemoteDevice();
                CasterBleBehavior caster = (CasterBleBehavior) owner;
                CasterBleBehavior.onDeviceConnected(caster, deviceInfo);
                ProtocolHandler protocolHandler = caster.bleServer.cocServer;
                // Runs on the IO executor, so the socket work stays off this callback's thread.
                ExecutorUtil.executeOnIO(new app.ble.handshake.SocketListener(protocolHandler, socket, 0));
                return;
            }
            default: {
                SubscriberBleBehavior self = (SubscriberBleBehavior) this.owner;
                // Both a handover target and its table entry are required; otherwise the event is
                // logged and nothing is done with the socket.
                if (!self.hasHandoverTarget()) {
                    Logger.logWarn(self.logTag, "onConnectionCreated", "Null handover target");
                    return;
                }
                BleDeviceState target = self.deviceTable.getByDeviceId(self.handoverDeviceId);
                if (target == null) {
                    Logger.logDebug(self.logTag, "onConnectionCreated", "No target in Table");
                    return;
                }

                // The entry takes its connection interval from its deviceClass and the socket's
                // remote device before target.device is read below.
                target.setConnInterval(target.deviceClass);
                target.setDevice(socket.getRemoteDevice());
                BluetoothDevice handoverDevice = target.device;
                if (handoverDevice != null) {
                    HandoverMachine machine = self.listener.manager.handoverManager;
                    // Holding the machine's lock keeps the currentState read and its transition
                    // together against other code that locks the same machine.
                    synchronized (machine) {
                        machine.currentState.onGattConnected(handoverDevice, 1);
                    }
                }
                // Runs even when target.device is null, so once a table entry exists the pool
                // always receives the socket.
                self.connectionManager.connectionPool.connectSocket(target, socket);
                return;
            }
        }
    }
}
