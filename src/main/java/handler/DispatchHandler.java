package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import logging.Logger;

/**
 * Receiver of McfMessageHandler's debug command 9999 with arg1 1: the forwarded test message is
 * handled on the main looper and logged.
 */
public final class DispatchHandler extends Handler {

    public DispatchHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public final void handleMessage(Message msg) {
        Logger.debug("DispatchHandler", "handleMessage", "what=" + msg.what + ", obj=" + msg.obj);
    }
}
