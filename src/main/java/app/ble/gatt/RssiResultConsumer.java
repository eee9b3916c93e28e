/*
 * Maps GATT status codes for a device state to results on the MessagingSubscriber passed in as the
 * handler. Codes -5, -4, -2 and -1 become result -1, and codes 0 and 1 become result 0. In mode 0
 * only, status 3 re-registers the owning device's callback and, if its interval is positive,
 * schedules its next read through the subscriber's message handler. All other codes are ignored.
 */
package app.ble.gatt;

import android.os.Message;

import app.ble.MessagingSubscriber;
import app.bluetooth.subscriber.MessageHandler;
import app.callback.ClientCallbackManager;
import app.callback.ScanResultHandler;

import ble.device.BleDeviceState;
import ble.device.MessagingDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.ObjIntConsumer;

import logging.Logger;

public final class RssiResultConsumer implements ObjIntConsumer {
    public final int mode;
    public final Object handler;

    public RssiResultConsumer(int mode, Object handler) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public final void accept(Object state, int status) {
        int mode = this.mode;
        BleDeviceState device = (BleDeviceState) state;
        MessagingSubscriber subscriber = (MessagingSubscriber) handler;
        // The getClass call throws NullPointerException if the handler is null, before any status
        // is handled.
        subscriber.getClass();
        switch (mode) {
            case 0:
                if (status == -5 || status == -4 || status == -2 || status == -1) {
                    subscriber.handleGattResult(device, -1);
                } else if (status == 0 || status == 1) {
                    subscriber.handleGattResult(device, 0);
                } else if (status == 3) {
                    // Find the entry owning this device state, re-register it and schedule its next read
                    Iterator iterator = ((ArrayList) subscriber.devices).iterator();
                    MessagingDevice found;
                    // Compares by identity: it stops at the device whose state is this exact
                    // object. If no device matches, found ends as null and the status is dropped.
                    do {
                        if (!iterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = (MessagingDevice) iterator.next();
                    } while (device != found.state);
                    if (found == null) {
                        return;
                    }
                    ClientCallbackManager clientCallbackManager = (ClientCallbackManager) subscriber.callbacks;
                    clientCallbackManager.getClass();
                    BleDeviceState device2 = found.state;
                    // The callback is re-registered even when reads stop just below.
                    clientCallbackManager.registerCallback(found, new ScanResultHandler(device2, 0));
                    // lastUpdateTime is used as the delay in milliseconds. Zero or a negative
                    // value ends the read cycle for this device, which is logged.
                    if (found.lastUpdateTime <= 0L) {
                        Logger.log("GattMessagingSubscriberImpl", "handleRssiResult", "stop read " + Logger.toLogString(found.name));
                        return;
                    }
                    MessageHandler gattMessagingHandler = (MessageHandler) subscriber.handler;
                    Message message = gattMessagingHandler.obtainMessage();
                    // Queues what 1 with the device as obj, delivered after lastUpdateTime
                    // milliseconds; 5000, for example, means five seconds.
                    message.what = 1;
                    message.obj = found;
                    gattMessagingHandler.sendMessageDelayed(message, found.lastUpdateTime);
                    return;
                }
                return;
            default:
                if (status == -5 || status == -4 || status == -2 || status == -1) {
                    subscriber.handleGattResult(device, -1);
                } else if (status == 0 || status == 1) {
                    subscriber.handleGattResult(device, 0);
                }
                return;
        }
    }
}
