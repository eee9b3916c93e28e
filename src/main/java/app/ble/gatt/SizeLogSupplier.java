/*
 * Lazily formats queue sizes of a MessagingSubscriber. Variant 0 reports only the callbacks list
 * size; other variants also report the devices list size as Pending Requested.
 */
package app.ble.gatt;

import app.ble.MessagingSubscriber;

import java.util.ArrayList;
import java.util.function.Supplier;

public final class SizeLogSupplier implements Supplier {
    public final int variant;
    public final MessagingSubscriber requestQueues;

    public SizeLogSupplier(MessagingSubscriber requestQueues, int variant) {
        this.variant = variant;
        this.requestQueues = requestQueues;
    }

    @Override
    public final Object get() {
        switch (variant) {
            case 0:
                // Both fields are cast to ArrayList, so they must hold ArrayList instances when
                // get runs, or it throws ClassCastException.
                return "size = " + ((ArrayList) requestQueues.callbacks).size();
            default:
                MessagingSubscriber requestQueues = this.requestQueues;
                return "size = "
                        + ((ArrayList) requestQueues.callbacks).size()
                        + ", Pending Requested = "
                        + ((ArrayList) requestQueues.devices).size();
        }
    }
}
