/*
 * Client-side proxy that sends ICasterCallback events to a remote binder. Each method obtains a
 * Parcel, writes the interface token and its arguments, and issues a one-way transact with flag 1
 * and no reply parcel. The parcel is recycled in finally, so it is returned even when transact
 * throws.
 */
package app.mcf;

import android.os.IBinder;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import app.util.BundleParcelHelper;

public final class CasterCallbackProxy implements ICasterCallback {
    /**
     * The binder that every transaction goes to; asBinder returns it as well.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    public void onAdvertiseStarted(final int status) throws RemoteException {
        final Parcel data;
        data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.samsung.android.mcf.ICasterCallback");
            data.writeInt(status);
            remote.transact(1, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    public void onAdvertiseStopped(final int status) throws RemoteException {
        final Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.samsung.android.mcf.ICasterCallback");
            data.writeInt(status);
            remote.transact(TRANSACTION_onAdvertiseStopped, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    public void onConnectionStateChanged(final int status, PersistableBundle bundle) throws RemoteException {
        final Parcel data;
        data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.samsung.android.mcf.ICasterCallback");
            // The bundle is written before the status, so the receiving side must read them in
            // this same order.
            BundleParcelHelper.writeBundle(data, bundle);
            data.writeInt(status);
            remote.transact(5, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
