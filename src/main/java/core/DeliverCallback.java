package core;

import app.callback.MessageCallback;
import messaging.MessageData;

import java.util.function.Consumer;

/**
 * Hands a message callback registered under a messaging device's bleSID to the action, when the
 * callback's message names that device by its BT or LE address.
 */
public final class DeliverCallback implements Consumer {
    public final String address;
    public final Consumer action;
    public final int kind;

    public DeliverCallback(String address, Consumer action, int kind) {
        this.address = address;
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void accept(Object entry) {
        MessageCallback callback = (MessageCallback) entry;
        MessageData message = callback.message;
        // The same match as closing a messaging client: either address of the message.
        if (this.address.equals(message.deviceAddress) || this.address.equals(message.deviceBleAddress)) {
            this.action.accept(callback);
        }
    }
}
