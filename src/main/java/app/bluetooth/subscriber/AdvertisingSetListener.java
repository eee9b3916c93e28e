/*
 * Routes BLE advertising-set start and stop callbacks to one of three owners chosen by kind: 0
 * casts target to CasterBleBehavior, 1 to SubscriberBleBehavior, and any other value to
 * BaAdvertiseEntry. For the first two kinds the callback logs and toggles an
 * advertisingStopPending flag on the owner's handler. The flag is set on a successful start and
 * cleared on any stop. For other kinds the event is forwarded as a one-way binder transaction,
 * code 1 for start and code 2 for stop. The runtime type of target must match kind, or the cast
 * throws ClassCastException.
 */
package app.bluetooth.subscriber;

import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.os.Parcel;
import android.os.RemoteException;

import app.ble.SubscriberListener;
import app.ble.callbacks.BaAdvertiseEntry;
import app.ble3.BinderSource;
import app.ble3.BleBaseProxy;
import logging.Logger;
import ble.device.StatusLogText;

/** Callback holder for BLE advertising set lifecycle events; kind selects the owner. */
public final class AdvertisingSetListener extends AdvertisingSetCallback {
    /**
     * Fixed at construction; every callback switches on it to decide how target is cast.
     */
    public final int kind;
    /**
     * Owner of the events; its runtime type must match the branch that kind selects.
     */
    public final Object target;

    public AdvertisingSetListener(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAdvertisingSetStarted(AdvertisingSet set, int txPower, int status) {
        switch (this.kind) {
            case 0: {
                CasterBleBehavior caster = (CasterBleBehavior) this.target;
                Logger.logLazy(caster.tag, "onAdvertisingSetStarted", new StatusLogText(txPower, status, 2));
                // Set only when status reports a successful start.
                if (status == ADVERTISE_SUCCESS) {
                    caster.servicesHolder.manager.casterHandler.advertisingStopPending = true;
                }
                return;
            }
            case 1: {
                SubscriberBleBehavior sb = (SubscriberBleBehavior) this.target;
                Logger.logLazy(sb.logTag, "onAdvertisingSetStarted", new StatusLogText(txPower, status, 3));
                SubscriberListener listener = sb.listener;
                Logger.logDebug("SubscriberManager", "onPilotAdvertisingSetStarted", "");
                if (status == ADVERTISE_SUCCESS) {
                    // Same rule as the caster branch: only ADVERTISE_SUCCESS sets the subscriber
                    // handler's flag.
                    listener.manager.handler.advertisingStopPending = true;
                }
                return;
            }
            default: {
                final BaAdvertiseEntry entry = (BaAdvertiseEntry) this.target;
                Logger.logInfo(entry.tag, "onAdvertisingSetStarted", "txPower = " + txPower + ", status = " + status);
                try {
                    // entry.target must be a BleBaseProxy; the event goes to its remote binder.
                    BleBaseProxy proxy = (BleBaseProxy) (BinderSource) entry.target;
                    Parcel parcel = Parcel.obtain();
                    try {
                        // The token must match what the receiving stub checks, and txPower is
                        // written before status so the reader gets them in that order.
                        parcel.writeInterfaceToken("com.samsung.android.mcf.ble.IBleAdvertiseCallback");
                        parcel.writeInt(txPower);
                        parcel.writeInt(status);
                        // one-way binder call
                        proxy.remote.transact(1, parcel, null, 1);
                    } finally {
                        // Recycled in finally, so the pooled Parcel is returned even when transact
                        // throws.
                        parcel.recycle();
                    }
                } catch (RemoteException e) {
                    // A failing remote is only logged; the event is neither retried nor rethrown.
                    String msg = "RemoteException : " + e.toString();
                    Logger.logWarn(entry.tag, "onAdvertisingSetStarted", msg);
                }
                return;
            }
        }
    }

    @Override
    public final void onAdvertisingSetStopped(AdvertisingSet set) {
        switch (this.kind) {
            case 0: {
                CasterBleBehavior caster = (CasterBleBehavior) this.target;
                Logger.logError(caster.tag, "onAdvertisingSetStopped", "");
                // Cleared on every stop, because this callback carries no status to check.
                caster.servicesHolder.manager.casterHandler.advertisingStopPending = false;
                return;
            }
            case 1: {
                SubscriberBleBehavior sb = (SubscriberBleBehavior) this.target;
                Logger.logError(sb.logTag, "onAdvertisingSetStopped", "");
                SubscriberListener listener = sb.listener;
                Logger.logDebug("SubscriberManager", "onPilotAdvertisingSetStopped", "");
                listener.manager.handler.advertisingStopPending = false;
                return;
            }
            default: {
                final BaAdvertiseEntry entry = (BaAdvertiseEntry) this.target;
                Logger.logInfo(entry.tag, "onAdvertisingSetStopped", "");
                try {
                    BleBaseProxy proxy = (BleBaseProxy) (BinderSource) entry.target;
                    Parcel parcel = Parcel.obtain();
                    try {
                        // Stop sends only the interface token, with no payload after it.
                        parcel.writeInterfaceToken("com.samsung.android.mcf.ble.IBleAdvertiseCallback");
                        // one-way binder call
                        proxy.remote.transact(2, parcel, null, 1);
                    } finally {
                        parcel.recycle();
                    }
                } catch (RemoteException e) {
                    String msg = "RemoteException : " + e.toString();
                    Logger.logWarn(entry.tag, "onAdvertisingSetStopped", msg);
                }
                return;
            }
        }
    }
}
