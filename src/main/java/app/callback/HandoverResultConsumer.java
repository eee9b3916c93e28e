/*
 * Delivers one device's handover result or handover response to a single callback entry, acting as
 * a Consumer over the entries. The kind picks the call: a one-way binder transaction on a caster
 * callback, onHandoverResult on a caster service, or onReceiveHandoverResponse on a caster
 * service. RemoteException is logged and never thrown to the caller.
 */
package app.callback;

import alarm.CallbackEntry;
import app.mcf.CasterCallbackProxy;
import app.mcf.ICasterCallback;
import app.mcf.ICasterService;
import ble.device.BleDeviceState;
import logging.Logger;
import app.util.BundleParcelHelper;

import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import java.util.function.Consumer;

public final class HandoverResultConsumer implements Consumer {
    public final int appId;
    public final int bleSID;
    public final BleDeviceState device;
    public final int value;
    public final int kind;

    /**
     * i is the bleSID, i2 the value delivered to the receiver, and i3 the app id, which is used
     * only in logs.
     */
    public HandoverResultConsumer(BleDeviceState bleDeviceState, int i, int i2, int i3, int kind2) {
        this.kind = kind2;
        this.device = bleDeviceState;
        this.bleSID = i;
        this.value = i2;
        this.appId = i3;
    }

    @Override
    public final void accept(Object o) {
        int appId = this.appId;
        int value = this.value;
        int bleSID = this.bleSID;
        BleDeviceState device = this.device;
        CallbackEntry entry = (CallbackEntry) o;
        switch (this.kind) {
            case 0:
                try {
                    ICasterCallback casterCallback = (ICasterCallback) entry.target;
                    // A new PersistableBundle holding the device and bleSID is built on every
                    // call, so each entry gets its own bundle.
                    PersistableBundle bundle = BundleParcelHelper.toBundle(device, bleSID);
                    CasterCallbackProxy proxy = (CasterCallbackProxy) casterCallback;
                    Parcel parcel = Parcel.obtain();
                    try {
                        // The write order (interface token, then bundle, then the int value) must
                        // match what the receiver reads for transaction code 7.
                        parcel.writeInterfaceToken("com.samsung.android.mcf.ICasterCallback");
                        BundleParcelHelper.writeBundle(parcel, bundle);
                        parcel.writeInt(value);
                        // Flag 1 is IBinder.FLAG_ONEWAY, so no reply parcel is passed and the call
                        // does not wait for the receiver.
                        proxy.remote.transact(7, parcel, null, 1);
                    } finally {
                        // The parcel is recycled even when transact throws.
                        parcel.recycle();
                    }
                    Logger.info("CasterCallbackManager", "emitHandoverResult",
                            "publish to " + appId + ", bleSID = 0x" + Integer.toHexString(bleSID));
                } catch (RemoteException e) {
                    Logger.errorWithException("CasterCallbackManager", "emitHandoverResult", "", e);
                }
                return;
            case 1:
                try {
                    ((ICasterService) entry.target).onHandoverResult(value, BundleParcelHelper.toBundle(device, bleSID));
                    Logger.info("SubscriberCallbackManager", "emitHandoverResult",
                            "publish to " + appId + ", bleSID = 0x" + Integer.toHexString(bleSID));
                } catch (RemoteException e2) {
                    Logger.errorWithException("SubscriberCallbackManager", "emitHandoverResult", "", e2);
                }
                return;
            default:
                try {
                    ((ICasterService) entry.target).onReceiveHandoverResponse(value, BundleParcelHelper.toBundle(device, bleSID));
                    Logger.info("SubscriberCallbackManager", "emitReceiveHandoverResponse",
                            "publish to " + appId + ", bleSID = 0x" + Integer.toHexString(bleSID));
                } catch (RemoteException e22) {
                    Logger.errorWithException("SubscriberCallbackManager", "emitReceiveHandoverResponse", "", e22);
                }
                return;
        }
    }
}
