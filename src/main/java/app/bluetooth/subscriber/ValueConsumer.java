/*
 * Writes a value into SubscriberBleBehavior according to kind: 0 sets handoverBlockedAddress, 1
 * sets handoverDeviceId, and any other kind passes a CasterCallback to keepDiscoveredDevice. The
 * numbering differs from ValueSupplier, where kind 0 reads handoverDeviceId.
 */
package app.bluetooth.subscriber;

import java.util.function.Consumer;

import app.callback.CasterCallback;

public final class ValueConsumer implements Consumer {

    public ValueConsumer(SubscriberBleBehavior subscriberBleBehavior, int n) {
        this.kind = n;
        this.owner = subscriberBleBehavior;
    }

    @Override
    public final void accept(Object object) {

        switch (kind) {
            case 0 -> {
                String string = (String) object;
                this.owner.handoverBlockedAddress = string;
            }
            case 1 -> {
                String string = (String) object;
                this.owner.handoverDeviceId = string;
            }
            default -> {
                CasterCallback casterCallback = (CasterCallback) object;
                this.owner.keepDiscoveredDevice(casterCallback);
            }
        }
    }

    public final int kind;
    public final SubscriberBleBehavior owner;

}
