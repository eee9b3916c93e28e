/*
 * Formats one of five log messages, picked by kind, only when get() is called; the constructor
 * stores just the int value and an untyped payload. get() casts the payload to the type that kind
 * expects and combines one of its fields with value.
 */
package ble.device;

import app.ble.BleHelpers;
import app.util.BinaryUtil;
import app.ble.handshake.ExchangeHandler;
import app.bluetooth.subscriber.SubscriberBleBehavior;
import app.uwb.UwbBehavior;

import android.os.Message;

import java.util.function.Supplier;

public final class MessageLogText implements Supplier {
    public final int kind;
    public final Object payload;
    public final int value;

    public MessageLogText(int value, int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
        this.value = value;
    }

    @Override
    public final Object get() {
        int value = this.value;
        Object payload = this.payload;
        // kind must match the payload type or the cast throws ClassCastException: 0 expects a
        // MessagingDevice, 1 a SubscriberBleBehavior, 2 an ExchangeHandler, 3 a UwbBehavior, and
        // any other an android Message.
        switch (this.kind) {
            // Reads the device's rssi when get() runs, not when this object was built, and prints
            // it before value, e.g. -60 to -55.
            case 0:
                return ((MessagingDevice) payload).rssi + " to " + value;
            case 1:
                SubscriberBleBehavior subscriberBleBehavior = (SubscriberBleBehavior) payload;
                StringBuilder sb = new StringBuilder("bleSID = 0x");
                BleHelpers.appendHexAndText(value, sb, " , My deviceID=");
                sb.append(BinaryUtil.bytesToHex(subscriberBleBehavior.nonce));
                return sb.toString();
            case 2:
                return ((ExchangeHandler) payload).connectState + " to " + value;
            case 3:
                // Both the payload's state and value go through UwbBehavior.stateName, so both
                // sides print as names rather than numbers.
                return UwbBehavior.stateName(((UwbBehavior) payload).state) + " to " + UwbBehavior.stateName(value);
            default:
                return "INTERNAL_CMD_ID_FOR_TEST, appId=" + ((Message) payload).arg1 + ", ret=" + value;
        }
    }
}
