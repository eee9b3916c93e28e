/*
 * Stop handlers given to a SubscriberManager as Consumers. Action 0 removes a pilot advertise
 * entry and always logs. Action 1 unregisters a scan callback during close. Any other action
 * removes an advertise entry during close. Each case asks for follow-up work, either an
 * advertising update or clearing pending messages, only when the removal reports success.
 */
package app.ble;

import java.util.function.Consumer;

import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.DiscoveryCallback;
import logging.Logger;

public final class SubscriberStopConsumer implements Consumer {
    public final int action;
    public final SubscriberManager owner;
    public final int bleSid;

    public SubscriberStopConsumer(SubscriberManager owner, int bleSid, int action) {
        this.action = action;
        this.owner = owner;
        this.bleSid = bleSid;
    }

    @Override
    public final void accept(Object event) {
        switch (action) {
            case 0:
                if (owner.eventSender.removeEntry((AdvertiseEntry) event)) {
                    owner.handler.requestAdvertisingUpdate();
                }
                // Logged whether or not the entry was found.
                Logger.info("SubscriberManager", "stopPilotAdvertise",
                        "bleSID (0x" + Integer.toHexString(bleSid) + ")");
                break;
            case 1:
                if (owner.dataSender.unregister((DiscoveryCallback) event)) {
                    owner.clearPendingMessages();
                    Logger.info("SubscriberManager", "closeSubscriberManager",
                            "stop scan, bleSID (0x" + Integer.toHexString(bleSid) + ")");
                }
                break;
            default:
                if (owner.eventSender.removeEntry((AdvertiseEntry) event)) {
                    owner.handler.requestAdvertisingUpdate();
                    Logger.info("SubscriberManager", "closeSubscriberManager",
                            "stop advertise, bleSID (0x" + Integer.toHexString(bleSid) + ")");
                }
                break;
        }
    }


}
