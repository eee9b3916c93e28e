/*
 * Holds one advertise request and its remote callback as a timed entry. Its code, timeout and
 * callback come from the request. The manager reads the legacy and quiet flags to pick a mask and
 * to decide whether to notify its listener. notifyStarted and notifyStopped send the status over a
 * binder transaction when the callback is an AdvertiseResultType.
 */
package app.ble.callbacks;

import android.os.Parcel;
import android.os.RemoteException;

import alarm.TimedEntry;
import logging.Logger;
import dallefen.AdvertiseData2;
import dallefen.AdvertiseResultType;
import dallefen.ServiceProxy;

public final class AdvertiseEntry extends TimedEntry {
    /**
     * Chooses which combined mask this entry's code counts toward in the manager.
     */
    public boolean legacy;
    /**
     * When set, the manager does not pass this entry to its listener on put or update.
     */
    public boolean quiet;
    public final AdvertiseData2 request;

    public AdvertiseEntry(AdvertiseData2 advertiseData2, Object callback) {
        super(advertiseData2.serviceId, advertiseData2.timeout, callback);
        this.request = advertiseData2;
    }

    /**
     * Sends transaction 1 with the status code. Callbacks of any other type are ignored without
     * notice.
     */
    public final void notifyStarted(int i) {
        try {
            Object callback = this.target;
            if (callback instanceof AdvertiseResultType) {
                ServiceProxy serviceProxy = (ServiceProxy) ((AdvertiseResultType) callback);
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.samsung.android.mcf.discovery.IMcfAdvertiseCallback");
                    parcel.writeInt(i);
                    // No reply parcel is passed, so nothing is read back from the remote side.
                    serviceProxy.binder.transact(1, parcel, null, 1);
                } finally {
                    // The parcel is recycled even when transact throws.
                    parcel.recycle();
                }
            }
        } catch (RemoteException e) {
            // A remote failure is logged and swallowed, so the caller goes on as if the notice was
            // sent.
            Logger.warn("AdvertiseCallback", "onAdvertiseStarted", "RemoteException : " + e.toString());
        }
    }

    public final void notifyStopped(int i) {
        try {
            Object callback = this.target;
            if (callback instanceof AdvertiseResultType) {
                ServiceProxy serviceProxy = (ServiceProxy) ((AdvertiseResultType) callback);
                Parcel parcel = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.samsung.android.mcf.discovery.IMcfAdvertiseCallback");
                    parcel.writeInt(i);
                    // Same layout as notifyStarted, but sent as transaction 2.
                    serviceProxy.binder.transact(2, parcel, null, 1);
                } finally {
                    parcel.recycle();
                }
            }
        } catch (RemoteException e) {
            Logger.warn("AdvertiseCallback", "onAdvertiseStopped", "RemoteException : " + e.toString());
        }
    }

    @Override // alarm.TimedEntry
    public final String toString() {
        return "{AD" + this.request + ", R=" + this.legacy + ", " + super.toString() + "}";
    }
}
