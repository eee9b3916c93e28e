/*
 * Mode 0 reads the CoC socket until it ends and passes each chunk to
 * ProtocolHandler.onDataReceived, then closes the socket. Any other mode sends one handover
 * response with null, -1, false and zero arguments.
 */
package app.ble.handshake;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import app.bluetooth.CocConnector;
import logging.Logger;
import rendavo.ProtocolHandler;

/* Listens on the CoC socket, or sends an empty handover response */
public final class SocketListener implements Runnable {
    public final int mode;
    public final ProtocolHandler server;
    public final BluetoothSocket socket;

    public SocketListener(ProtocolHandler server, BluetoothSocket socket, int mode) {
        this.mode = mode;
        this.server = server;
        this.socket = socket;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                BluetoothSocket socket = this.socket;
                ProtocolHandler server = this.server;
                try {
                    InputStream inputStream = socket.getInputStream();
                    // Each read is copied at its exact length, so a message longer than 2048
                    // bytes, or one the stream splits, reaches onDataReceived over several calls.
                    byte[] buffer = new byte[2048];
                    if (inputStream == null) {
                        Logger.warn("McfCocServer", "listenSocket", "No InputStream");
                        return;
                    }
                    while (true) {
                        int read = inputStream.read(buffer);
                        // End of stream, the marker chunk and an IOException all lead to the
                        // socket being closed below.
                        if (read == -1) {
                            break;
                        }
                        byte[] received = Arrays.copyOfRange(buffer, 0, read);
                        // Only a read chunk exactly equal to EMPTY_MARKER ends the loop early.
                        if (Arrays.equals(received, CocConnector.EMPTY_MARKER)) {
                            Logger.info("McfCocServer", "listenSocket", "socket closed");
                            break;
                        }
                        server.onDataReceived(socket, received);
                    }
                } catch (IOException e) {
                    Logger.error("McfCocServer", "listenSocket", "IOException : " + e.getMessage());
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.error("McfCocServer", "closeSocket", "IOException : " + e.getMessage());
                }
                return;
            }
            default: {
                ProtocolHandler.sendHandoverResponse(socket, null, -1, false, 0, 0,
                        null);
                return;
            }
        }
    }
}
