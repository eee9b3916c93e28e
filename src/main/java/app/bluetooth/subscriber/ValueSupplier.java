/*
 * Reads a handover field from SubscriberBleBehavior: kind 0 returns handoverDeviceId and any other
 * kind returns handoverBlockedAddress, which ValueConsumer kinds 1 and 0 write.
 */
package app.bluetooth.subscriber;

import java.util.function.Supplier;

public final class ValueSupplier implements Supplier {

    public ValueSupplier(SubscriberBleBehavior subscriberBleBehavior, int n) {
        this.kind = n;
        this.owner = subscriberBleBehavior;
    }

    @Override
    public final Object get() {

        return switch (kind) {
            case 0 -> this.owner.handoverDeviceId;
            default -> this.owner.handoverBlockedAddress;
        };
    }

    public final int kind;
    public final SubscriberBleBehavior owner;

}
