/*
 * A Consumer whose behavior is chosen by type, which is fixed at construction together with
 * target; each accept call casts target and value to the classes that type expects. Types 0 to 2
 * turn integer events into flag changes and scan, advertising or alarm updates on a subscriber or
 * caster object. Types 3 to 10 forward the value to one call on target, and any other type appends
 * a placeholder to a StringBuffer. MessagingSubscriber builds type 0 for its screen listener, type
 * 5 to tear down devices in close, and type 3 to report received messages.
 */
package app.ble;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.function.Consumer;

import alarm.AlarmCallback;
import alarm.CallbackEntry;
import app.ble.callbacks.BaScanManager;
import app.ble.callbacks.FilteredScanManager;
import app.ble.callbacks.ScanCallbackManager;
import app.ble.gatt.DescriptionSupplier;
import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.ClientConnectionConsumer;
import app.bluetooth.subscriber.MessageHandler;
import app.bluetooth.subscriber.ScanController;
import app.bluetooth.subscriber.SubscriberBleBehavior;
import app.callback.MessageCallback;
import app.util.BinaryUtil;
import ble.device.BleDeviceState;
import ble.device.MessagingDevice;
import logging.Logger;
import request.PayloadHolder;
import app.uwb.CallbackDispatcher;
import alarm.ConnectionController;

public final class EventDispatcher implements Consumer {
    /**
     * Selects the accept branch; an int outside 0 to 10 falls into the default branch.
     */
    public final int type;
    /**
     * Receiver of the action; its class must match what the chosen branch casts it to, or accept
     * throws ClassCastException.
     */
    public final Object target;

    @Override
    public final void accept(Object value) {
        int i;
        switch (this.type) {
            case 0: {
                // Value 0 is screen off and 1 is screen on, per the log lines; any other integer
                // changes nothing.
                i = (Integer) value;
                MessagingSubscriber msgSubscriber = (MessagingSubscriber) target;
                ScanHandler scanHandler = (ScanHandler) msgSubscriber.scanHandler;
                ScanCallbackManager ind = (BaScanManager) msgSubscriber.indicator;
                ScanCallbackManager scanner = (FilteredScanManager) msgSubscriber.manager;
                ScanController basBleBehavior = (ScanController) msgSubscriber.behavior;
                // All three flags follow the screen state. They are set before
                // requestScanningUpdate and updateIndBleScanning run, so both read the new values.
                if (i == 0) {
                    Logger.info("BleAdapterManager", "onReceive", "ACTION_ID_SCREEN_OFF");
                    basBleBehavior.useIndicator = false;
                    scanner.ignoreFilters = false;
                    ind.ignoreFilters = false;
                    scanHandler.requestScanningUpdate();
                    msgSubscriber.updateIndBleScanning();
                } else if (i == 1) {
                    Logger.info("BleAdapterManager", "onReceive", "ACTION_ID_SCREEN_ON");
                    basBleBehavior.useIndicator = true;
                    scanner.ignoreFilters = true;
                    ind.ignoreFilters = true;
                    scanHandler.requestScanningUpdate();
                    msgSubscriber.updateIndBleScanning();
                }
                return;
            }
            case 1: {
                i = (Integer) value;
                CasterManager casterManager = (CasterManager) target;
                ScanCallbackManager advScanner = casterManager.pilotAdvertiser;
                CasterBleBehavior casterBTBehavior = casterManager.casterBehavior;
                // Both screen branches update scanning, whose filters the flags choose. A device
                // name change updates advertising.
                if (i == 0) {
                    Logger.info("CasterManager", "onReceive", "ACTION_ID_SCREEN_OFF");
                    casterManager.interactive = false;
                    casterBTBehavior.useAltSid = false;
                    advScanner.ignoreFilters = false;
                    casterManager.requestScanningUpdate();
                } else if (i == 1) {
                    Logger.info("CasterManager", "onReceive", "ACTION_ID_SCREEN_ON");
                    casterManager.interactive = true;
                    casterBTBehavior.useAltSid = true;
                    advScanner.ignoreFilters = true;
                    casterManager.requestScanningUpdate();
                } else if (i == 2) {
                    Logger.info("CasterManager", "onReceive", "ACTION_ID_DEVICE_NAME_CHANGED");
                    // The nonce is regenerated before advertising is updated, so the update already
                    // uses the new value.
                    casterBTBehavior.generateNonce();
                    casterManager.requestAdvertisingUpdate();
                } else if (i == 3) {
                    String tagMsg = "Caster DID: ".concat(BinaryUtil.bytesToHex(casterBTBehavior.localKey));
                    BinaryUtil.postDebugMessage(casterManager.context, tagMsg);
                }
                return;
            }
            case 2: {
                i = (Integer) value;
                SubscriberManager vendorCallbacks = (SubscriberManager) target;
                ScanCallbackManager callbackManager = vendorCallbacks.dataSender;
                SubscriberBleBehavior subscriberBleBehavior = vendorCallbacks.deviceManager;
                // Screen off schedules the timeout alarm. Screen on cancels it only if
                // alarmScheduled is set, clearing the flag so the alarm is not cancelled twice.
                // Both branches clear pending messages after switching handoverMode and the filter
                // flag.
                if (i == 0) {
                    Logger.info("SubscriberManager", "onReceive", "ACTION_ID_SCREEN_OFF");
                    vendorCallbacks.scheduleGattTimeout();
                    subscriberBleBehavior.handoverMode = false;
                    callbackManager.ignoreFilters = false;
                    vendorCallbacks.clearPendingMessages();
                } else if (i == 1) {
                    Logger.info("SubscriberManager", "onReceive", "ACTION_ID_SCREEN_ON");
                    if (vendorCallbacks.alarmScheduled) {
                        GattTimeoutAlarm alarm = vendorCallbacks.timeoutAlarm;
                        vendorCallbacks.alarmManager.cancel(alarm);
                        vendorCallbacks.alarmScheduled = false;
                    }
                    subscriberBleBehavior.handoverMode = true;
                    callbackManager.ignoreFilters = true;
                    vendorCallbacks.clearPendingMessages();
                } else if (i == 3) {
                    String tagMsg2 = "Subscriber DID: ".concat(BinaryUtil.bytesToHex(subscriberBleBehavior.nonce));
                    BinaryUtil.postDebugMessage(vendorCallbacks.context, tagMsg2);
                }
                return;
            }
            case 3: {
                MessageCallback callback = (MessageCallback) value;
                MessagingDevice device = (MessagingDevice) target;
                // Reports this device's state and sid to the callback passed in as value.
                int bleSid = device.bleSid;
                callback.notifyMessageReceived(device.state, bleSid);
                return;
            }
            case 4: {
                long nextTime = (Long) value;
                ((AlarmCallback) target).setNextTime(nextTime);
                return;
            }
            case 5: {
                // Tears down one device: its RSSI state is refreshed, the 0x10000-flagged sid goes
                // to the subscriber's behavior consumer if a notify was outstanding, and the
                // device is dropped from the list. close runs this over a separate list, so
                // removing from subscriber.devices does not disturb that iteration.
                MessagingDevice device = (MessagingDevice) value;
                MessagingSubscriber subscriber = (MessagingSubscriber) target;
                subscriber.updateRssiReportState(device);
                if (device.notifying) {
                    BleDeviceState state = device.state;
                    // Example: sid 0x12 becomes 0x10012; handleGattResult uses the same flag when
                    // notification starts and ends.
                    int sid = 0x10000 | device.bleSid;
                    ((ClientConnectionConsumer) subscriber.behavior).accept(state, sid);
                    // Clearing notifying keeps a second teardown from sending the flagged sid
                    // again.
                    device.notifying = false;
                }
                // remove returns false when the device was already gone, so only an actual removal
                // is logged.
                if (((ArrayList) subscriber.devices).remove(device)) {
                    Logger.debug("GattMessagingSubscriberImpl", "removeMessagingDevice", new DescriptionSupplier(device, 1));
                }
                return;
            }
            case 6: {
                // Target is a MessageHandler whose target field holds the subscriber; the device
                // arrives as value.
                MessagingDevice device = (MessagingDevice) value;
                ((MessagingSubscriber) ((MessageHandler) target).target).updateRssiReportState(device);
                return;
            }
            case 7:
                ((CallbackDispatcher) value).dispatch(0, (PayloadHolder) target);
                return;
            // Types 8 and 9 do the same thing: unregister the value from the controller.
            case 8: {
                ((ConnectionController) target).unregister((CallbackEntry) value);
                return;
            }
            case 9: {
                ((ConnectionController) target).unregister((CallbackEntry) value);
                return;
            }
            case 10: {
                ((AdvertiseData.Builder) target).addServiceUuid((ParcelUuid) value);
                return;
            }
            default: {
                // Writes a masked entry for the key: key "id" appends "{id:*}", and no value is
                // ever written.
                String key = (String) value;
                ((StringBuffer) target).append("{").append(key).append(":*}");
                return;
            }
        }
    }

    /**
     * Stores the branch selector and its target unchecked, so a mismatch shows up only as a
     * ClassCastException in accept.
     */
    public EventDispatcher(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }
}
