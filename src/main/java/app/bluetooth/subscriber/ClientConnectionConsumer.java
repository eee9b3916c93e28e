/*
 * Handles a device together with a service id, in one of two ways chosen by kind. Kind 0 removes
 * the service id and posts the device to the subscriber manager's handler as message 1001. Any
 * other kind adds the service id and looks up the device's client in the manager's connection
 * pool.
 */
package app.bluetooth.subscriber;

import android.os.Handler;
import android.os.Message;

import java.util.function.ObjIntConsumer;

import app.ble.handshake.ExchangeHandler;
import ble.device.BleDeviceState;
import logging.Logger;

public final class ClientConnectionConsumer implements ObjIntConsumer {

    public ClientConnectionConsumer(SubscriberBleBehavior subscriberBleBehavior, int n) {
        this.kind = n;
        this.owner = subscriberBleBehavior;
    }

    @Override
    public final void accept(Object object, int serviceId) {
        BleDeviceState deviceState = (BleDeviceState) object;
        SubscriberBleBehavior subscriberBleBehavior = this.owner;

        switch (kind) {
            case 0 -> {
                // serviceIds may be null, in which case only the message is posted.
                if (deviceState.serviceIds != null) {
                    deviceState.serviceIds.remove(Integer.valueOf(serviceId));
                }
                SubscriberManager subscriberManager = subscriberBleBehavior.connectionManager;
                Handler mainHandler = subscriberManager.handler;
                // All pending 1001 messages are removed first, so only the newest device stays
                // queued and earlier devices' messages are dropped.
                mainHandler.removeMessages(1001);
                Message message = mainHandler.obtainMessage();
                message.what = 1001;
                message.obj = deviceState;
                mainHandler.sendMessage(message);
            }
            default -> {
                deviceState.addServiceId(serviceId);
                SubscriberManager subscriberManager = subscriberBleBehavior.connectionManager;
                ExchangeHandler exchangeHandler = subscriberManager.connectionPool.getClient(deviceState);
                // Without a pooled client, the service id stays added and only an error is logged.
                if (exchangeHandler == null) {
                    Logger.error("McfClientManager", "requestConnectionPriorityLowPower", "No matching client");
                } else {
                    exchangeHandler.isConnected();
                }
            }
        }
    }

    public final int kind;

    public final SubscriberBleBehavior owner;

}
