/*
 * Runs one controller task, chosen by the kind given at construction, on whatever thread executes
 * it. The three start tasks share one rule. A manager that exists and is started is left as it is.
 * Otherwise a queued main-handler message is removed, and the manager is either created from the
 * controller's context or restarted. The contacts setup gives the observers a new Handler2 of the
 * contact-changed kind, so each change runs this class again.
 */
package mcf;

import android.os.Handler;

import app.ble.CasterManager;
import app.ble.MessagingSubscriber;
import app.ble.SubscriberManager;

import contacts.ContactHelperHolder;

/**
 * The controller's tasks, chosen by kind: bring a manager up once a client of its kind is
 * registered, drop every client, set up the contact observers, react to a contact change, and
 * stop all ranging when UWB goes off.
 */
public final class Handler2 implements Runnable {

    public final McfMainController controller;
    public final int kind;

    public Handler2(McfMainController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public final void run() {
        McfMainController controller = this.controller;
        switch (kind) {
            // A null manager means the caster was never created, so there is no ranging to stop.
            case KIND_STOP_CASTER_RANGING: {
                CasterManager casterManager = controller.casterManager;
                if (casterManager != null) {
                    casterManager.stopAllRanging();
                }
                break;
            }
            case KIND_CONTACT_CHANGED: {
                // The own number is read again; a new one also renews the subscriber identity.
                boolean ownNumberChanged = ContactHelperHolder.INSTANCE.getMyMobileNumber(controller.context);
                McfMainController.executor.execute(new ContactResetTask(controller, ownNumberChanged));
                break;
            }
            case KIND_START_CASTER: {
                Handler handler = controller.mainHandler;
                CasterManager casterManager = controller.casterManager;
                // A running manager is left alone; the pending teardown is dropped before a
                // (re)start.
                if (casterManager == null || !casterManager.started) {
                    // The subscriber and BLE adapter cases follow the same pattern and drop
                    // messages 2 and 3 instead.
                    handler.removeMessages(1);
                    if (casterManager == null) {
                        // A new caster gets the BLE state receiver, while the subscriber below
                        // gets the UWB one.
                        controller.casterManager = new CasterManager(controller.context, controller.bleStateReceiver);
                    } else {
                        // A manager that exists but is stopped is restarted as the same object,
                        // not replaced.
                        casterManager.start();
                    }
                }
                break;
            }
            case KIND_START_SUBSCRIBER: {
                Handler handler = controller.mainHandler;
                SubscriberManager subscriberManager = controller.subscriberManager;
                if (subscriberManager == null || !subscriberManager.started) {
                    handler.removeMessages(2);
                    if (subscriberManager == null) {
                        controller.subscriberManager = new SubscriberManager(controller.context, controller.uwbStateReceiver);
                    } else {
                        subscriberManager.start();
                    }
                }
                break;
            }
            case KIND_UNREGISTER_ALL:
                controller.unregisterAllCallback();
                break;
            case KIND_INIT_CONTACTS:
                // The set-up that onDestroy undoes; each contact change runs the contact-changed task.
                ContactHelperHolder.INSTANCE.registerObservers(controller.context,
                        new Handler2(controller, KIND_CONTACT_CHANGED));
                break;
            case KIND_START_BLE_ADAPTER: {
                Handler handler = controller.mainHandler;
                MessagingSubscriber adapterManager = controller.bleAdapterManager;
                if (adapterManager == null || !adapterManager.started) {
                    handler.removeMessages(3);
                    if (adapterManager == null) {
                        // Unlike the other two managers, this one is built from the context alone.
                        controller.bleAdapterManager = new MessagingSubscriber(controller.context);
                    } else {
                        adapterManager.start();
                    }
                }
                break;
            }
            // Kind 8 shares the default branch, so any unlisted value, such as 4, also stops
            // subscriber ranging.
            case KIND_STOP_SUBSCRIBER_RANGING:
            default: {
                SubscriberManager subscriberManager = controller.subscriberManager;
                if (subscriberManager != null) {
                    subscriberManager.stopAllRanging();
                }
                break;
            }
        }
    }

    /**
     * These are the kind values passed to the constructor. The value 4 has no constant of its own.
     */
    public static final int KIND_STOP_CASTER_RANGING = 0;
    public static final int KIND_CONTACT_CHANGED = 1;
    public static final int KIND_START_CASTER = 2;
    public static final int KIND_START_SUBSCRIBER = 3;
    public static final int KIND_UNREGISTER_ALL = 5;
    public static final int KIND_INIT_CONTACTS = 6;
    public static final int KIND_START_BLE_ADAPTER = 7;
    public static final int KIND_STOP_SUBSCRIBER_RANGING = 8;
}
