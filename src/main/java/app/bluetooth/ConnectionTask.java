/*
 * Runs one of two jobs for a CocClient, chosen by runnableType: 0 reads the socket until it
 * closes, and any other value is the reconnect watchdog that canHandle schedules as type 1.
 */
package app.bluetooth;

import logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class ConnectionTask implements Runnable {
    public final int runnableType;
    public final CocClient target;

    public ConnectionTask(CocClient connector, int id) {
        this.runnableType = id;
        this.target = connector;
    }

    @Override
    public final void run() {
        switch (runnableType) {
            case 0: {
                CocClient connector = target;
                try {
                    InputStream inputStream = connector.socket.getInputStream();
                    byte[] bArr = new byte[2048];
                    if (inputStream == null) {
                        Logger.warn(connector.tag, "listenSocket", "Null inputStream");
                        return;
                    }
                    // Each read result, copied to its exact length of up to 2048 bytes, is parsed
                    // as one message. End of stream, or a read equal to EMPTY_MARKER, ends the
                    // loop.
                    while (true) {
                        int read = inputStream.read(bArr);
                        if (read != -1) {
                            byte[] copyOfRange = Arrays.copyOfRange(bArr, 0, read);
                            if (!Arrays.equals(copyOfRange, CocConnector.EMPTY_MARKER)) {
                                connector.handleReceivedData(copyOfRange);
                            } else {
                                Logger.info(connector.tag, "listenSocket", "socket closed");
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (IOException e) {
                    Logger.error(connector.tag, "listenSocket", "IOException : " + e.getMessage());
                }
                // Reached after any loop exit, including an IOException, so the client is closed
                // once reading stops.
                connector.onStop();
                return;
            }
            default:
                CocClient connector2 = target;
                // A verified peer keeps its session; otherwise the client errors out with (-4, 0).
                if (connector2.state.verified) {
                    Logger.debug(connector2.tag, "connect", "(WATCHDOG) ignore - keep authenticated device");
                } else {
                    connector2.onError(-4, 0);
                }
                return;
        }
    }
}
