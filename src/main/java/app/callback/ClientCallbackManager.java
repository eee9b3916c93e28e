/*
 * Keeps client callback entries, and when a client dies it posts a CallbackTask to the main thread
 * so the cleanup for its role runs there. The type fixed by the constructor decides which task
 * kind is posted and whether registration goes through the duplicate check in addMessageCallback.
 */
package app.callback;

import alarm.CallbackEntry;
import alarm.ConnectionController;
import app.bluetooth.subscriber.ValueConsumer;
import ble.device.MessagingDevice;
import core.DeliverCallback;
import logging.Logger;
import mcf.HandoverDispatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/** Callback manager whose type selects the role: 0 = BA, 1 = KeepDevice, 2 = messages. */
public final class ClientCallbackManager extends ConnectionController {
    /**
     * CallbackTask reads this role-specific handler. It holds a HandoverDispatcher for type 0 and
     * a ValueConsumer for type 1; for type 2 it must be set to a CallbackFunction after
     * construction, because that constructor leaves it null.
     */
    public Object callback;
    public final int type;

    public ClientCallbackManager(HandoverDispatcher handoverDispatcher) {
        super("BA");
        this.type = 0;
        this.callback = handoverDispatcher;
    }

    public ClientCallbackManager(String str) {
        super(str);
        this.type = 2;
    }

    public ClientCallbackManager(ValueConsumer valueConsumer) {
        super("KeepDevice");
        this.type = 1;
        this.callback = valueConsumer;
    }

    @Override
    public final void onEntryDied(int i, CallbackEntry callbackEntry) {
        switch (this.type) {
            case 0:
                // Each death goes to a new Handler on the main looper, so onEntryDied returns at
                // once and cleanup runs later. Types 0, 1 and 2 map to task kinds 0, 2 and 3.
                new Handler(Looper.getMainLooper()).post(new CallbackTask(this, i, callbackEntry, 0));
                return;
            case 1:
                // The cast runs before posting, so a KeepDevice manager given an entry that is not
                // a CasterCallback fails here.
                new Handler(Looper.getMainLooper()).post(new CallbackTask(this, i, (CasterCallback) callbackEntry, 2));
                return;
            default:
                new Handler(Looper.getMainLooper()).post(new CallbackTask(this, i, (MessageCallback) callbackEntry, 3));
                return;
        }
    }

    @Override
    public boolean register(CallbackEntry callbackEntry) {
        switch (this.type) {
            case 2:
                // Only message managers filter duplicates; other types register directly.
                return addMessageCallback((MessageCallback) callbackEntry);
            default:
                return super.register(callbackEntry);
        }
    }

    public void registerCallback(MessagingDevice messageInfo, Consumer consumer) {
        // Delivers to the callbacks registered under the device's bleSid through a DeliverCallback
        // that carries its name. The boolean from forEachWithCode is dropped.
        forEachWithCode(messageInfo.bleSid, new DeliverCallback(messageInfo.name, consumer, 1));
    }

    /**
     * A new entry is always added. A duplicate is added again only when its message carries JSON
     * contents; otherwise it is rejected and false is returned.
     */
    public boolean addMessageCallback(MessageCallback messageCallback) {
        MessageCallback messageCallback2 = (MessageCallback) find(messageCallback);
        if (messageCallback2 == null) {
            // CallbackDescriber kinds 0, 1 and 2 log a new entry, an accepted duplicate and a
            // rejected one. The rejected case describes the entry already stored.
            Logger.debugLazy("MessageCallbackManager", "add", new CallbackDescriber(messageCallback, 0));
            super.register(messageCallback);
            return true;
        } else if (messageCallback.message.json != null) {
            Logger.debugLazy("MessageCallbackManager", "add", new CallbackDescriber(messageCallback, 1));
            super.register(messageCallback);
            return true;
        } else {
            Logger.debugLazy("MessageCallbackManager", "add", new CallbackDescriber(messageCallback2, 2));
            return false;
        }
    }
}
