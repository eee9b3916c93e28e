/*
 * Shares one insecure L2CAP server socket among listeners registered under integer keys.
 * openServer creates the socket on the first call that finds none and starts a TaskRunner on the
 * IO executor. acceptClient posts each accepted client socket to a main-looper MessageHandler as
 * message 1000. closeServer unregisters a listener and closes the socket only when no listeners
 * remain, so a later openServer call creates a new one.
 */
package app.bluetooth;

import app.ble.TaskRunner;
import app.ble.callbacks.MatchPredicate;
import app.bluetooth.subscriber.MessageHandler;
import app.util.ExecutorUtil;

import messages.LogMessage;

import logging.Logger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;

public final class CocConnector {
    public BluetoothServerSocket serverSocket;
    public final MessageHandler handler;
    public final HashMap callbacks;
    /**
     * Four zero bytes; ConnectionTask ends its read loop when a single read returns exactly this.
     */
    public static final byte[] EMPTY_MARKER = {0, 0, 0, 0};

    public CocConnector() {
        HashMap hashMap = new HashMap(2);
        this.handler = new MessageHandler(this, Looper.getMainLooper(), 1);
        this.callbacks = hashMap;
    }

    /**
     * Blocks in accept until a client arrives. With no registered listener, the new socket is
     * closed and false is returned. Otherwise any queued, unhandled message 1000 is removed first,
     * so only the newest accepted socket waits on the handler.
     */
    public final boolean acceptClient() throws IOException {
        BluetoothServerSocket bluetoothServerSocket = this.serverSocket;
        if (bluetoothServerSocket == null) {
            Logger.warn("McfCocConnector", "acceptClient", "missing BluetoothServerSocket");
            return false;
        }
        BluetoothSocket accept = bluetoothServerSocket.accept();
        if (this.callbacks.isEmpty()) {
            Logger.warn("McfCocConnector", "acceptClient", "No ConnectionCallback");
            accept.close();
            return false;
        }
        Logger.logLazy("McfCocConnector", "acceptClient", new LogMessage(1));
        Handler handler = this.handler;
        handler.removeMessages(1000);
        Message obtainMessage = handler.obtainMessage();
        obtainMessage.what = 1000;
        obtainMessage.obj = accept;
        handler.sendMessage(obtainMessage);
        return true;
    }

    /**
     * Does nothing, not even unregister the listener, while no server socket exists. The field is
     * cleared even if close throws, so openServer will listen again.
     */
    public final void closeServer(SocketListener socketListener) {
        if (this.serverSocket == null) {
            return;
        }
        HashMap hashMap = this.callbacks;
        hashMap.entrySet().removeIf(new MatchPredicate(1, socketListener));
        if (!hashMap.isEmpty()) {
            Logger.notice("McfCocConnector", "closeServer", "Server still using");
            return;
        }
        try {
            this.serverSocket.close();
            Logger.notice("McfCocConnector", "close", "");
        } catch (IOException e) {
            Logger.error("McfCocConnector", "close", "IOException : " + e.getMessage());
        }
        this.serverSocket = null;
    }

    /**
     * The listener is registered only once a server socket exists; with no adapter or a failed
     * listen, the method returns without registering it. A second listener under the same key
     * replaces the first.
     */
    public final void openServer(int i, SocketListener socketListener) {
        if (this.serverSocket == null) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter == null) {
                Logger.warn("McfCocConnector", "openCoc", "null bluetoothAdapter");
                return;
            }
            try {
                this.serverSocket = defaultAdapter.listenUsingInsecureL2capChannel();
                Logger.notice("McfCocConnector", "openCoc", "listen L2capChannel " + this.serverSocket.getPsm());
            } catch (IOException | SecurityException e) {
                Logger.error("McfCocConnector", "openCoc", "Exception : " + e.getMessage());
                return;
            }
            ExecutorUtil.executeOnIO(new TaskRunner(5, this));
        }
        this.callbacks.put(Integer.valueOf(i), socketListener);
    }
}
