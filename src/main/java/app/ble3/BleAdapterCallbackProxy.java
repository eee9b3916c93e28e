/*
 * Sends adapter status updates to a remote binder: onStatusChanged writes the interface token,
 * status and state into a Parcel, then transacts code 1.
 */
package app.ble3;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BleAdapterCallbackProxy implements IBleAdapterCallback {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onStatusChanged(int status, int state) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(
                    "com.samsung.android.mcf.ble.IBleAdapterCallback");
            _data.writeInt(status);
            _data.writeInt(state);
            // Flag 1 is FLAG_ONEWAY, so no reply parcel is passed and the call does not wait for
            // the receiver.
            remote.transact(1, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }
}
