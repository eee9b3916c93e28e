package mcf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import app.ble.CasterManager;
import app.ble.MessagingSubscriber;
import app.ble.SubscriberManager;
import app.util.BinaryUtil;

import contacts.ChangeObserver;
import contacts.ContactHelper;
import contacts.ContactHelperHolder;
import contacts.PermissionsCallback;
import contacts.TaskRunnable;

import logging.Logger;

import java.lang.reflect.Proxy;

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
                    handler.removeMessages(1);
                    if (casterManager == null) {
                        controller.casterManager = new CasterManager(controller.context, controller.bleStateReceiver);
                    } else {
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
                initContacts(controller);
                break;
            case KIND_START_BLE_ADAPTER: {
                Handler handler = controller.mainHandler;
                MessagingSubscriber adapterManager = controller.bleAdapterManager;
                if (adapterManager == null || !adapterManager.started) {
                    handler.removeMessages(3);
                    if (adapterManager == null) {
                        controller.bleAdapterManager = new MessagingSubscriber(controller.context);
                    } else {
                        adapterManager.start();
                    }
                }
                break;
            }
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
     * The setup that onDestroy undoes: the contact observer (or, without READ_CONTACTS, a
     * permission observer that sets it up once granted), the profile observer and the account
     * listener. Each change runs the contact-changed task.
     */
    private static void initContacts(McfMainController controller) {
        Context context = controller.context;
        ContactHelper helper = ContactHelperHolder.INSTANCE;
        helper.context = context;
        Handler2 contactChanged = new Handler2(controller, KIND_CONTACT_CHANGED);
        if (BinaryUtil.isPermissionDenied(context, "android.permission.READ_CONTACTS")) {
            registerPermissionObserver(helper, context, contactChanged);
        } else {
            helper.registerContactObserver(context, contactChanged);
            helper.readyContactObserver();
        }
        try {
            helper.saProfileObserver = new ChangeObserver(new TaskRunnable(helper, contactChanged, context, 0));
            context.getContentResolver().registerContentObserver(ContactHelper.PROFILE_MULTI_URI, false, helper.saProfileObserver);
        } catch (Exception e) {
            Logger.logException("ContactHelper", "registerSaProfileObserver - ", e);
        }
        try {
            AccountManager accountManager = AccountManager.get(context);
            if (accountManager != null) {
                accountManager.addOnAccountsUpdatedListener(helper.handler, null, true, ContactHelper.SAMSUNG_ACCOUNT_TYPE);
            }
        } catch (Exception e) {
            Logger.logException("ContactHelper", "registerAccountObserver - ", e);
        }
    }

    private static void registerPermissionObserver(ContactHelper helper, Context context, Handler2 handler) {
        Logger.info("ContactHelper", "registerPermissionObserver", "");
        try {
            PackageManager packageManager = context.getPackageManager();
            Class<?> listenerClass = Class.forName("android.content.pm.PackageManager$OnPermissionsChangedListener");
            Object observer = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                    new PermissionsCallback(helper, packageManager, context, handler));
            PackageManager.class.getDeclaredMethod("addOnPermissionsChangeListener", listenerClass).invoke(packageManager, observer);
            helper.permissionObserver = observer;
        } catch (Exception e) {
            Logger.exception("ContactHelper", "registerPermissionObserver", e);
        }
    }

    public static final int KIND_STOP_CASTER_RANGING = 0;
    public static final int KIND_CONTACT_CHANGED = 1;
    public static final int KIND_START_CASTER = 2;
    public static final int KIND_START_SUBSCRIBER = 3;
    public static final int KIND_UNREGISTER_ALL = 5;
    public static final int KIND_INIT_CONTACTS = 6;
    public static final int KIND_START_BLE_ADAPTER = 7;
    public static final int KIND_STOP_SUBSCRIBER_RANGING = 8;
}
