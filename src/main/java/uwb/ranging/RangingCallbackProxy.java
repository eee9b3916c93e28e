/*
 * Client-side Binder proxy that sends ranging callbacks (data, errors, status) to the object in
 * remote, which must be set before any call. Each method writes the interface token and its
 * arguments into a pooled Parcel and sends it. The Parcel is recycled in finally, even when
 * transact throws.
 */
package uwb.ranging;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.samsung.android.mcf.ranging.McfUWBRangingData;

public final class RangingCallbackProxy implements IInterface {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final void onRangingData(McfUWBRangingData[] rangingData) throws RemoteException {
        Parcel tdata = Parcel.obtain();
        try {
            tdata.writeInterfaceToken("com.samsung.android.mcf.ranging.IMcfUWBRangingCallback");
            tdata.writeTypedArray(rangingData, 0);
            // Transaction codes 1, 2 and 3 select the callback. Flag 1 is FLAG_ONEWAY, so no reply
            // Parcel is passed and the call does not wait.
            remote.transact(1, tdata, null, 1);
        } finally {
            tdata.recycle();
        }
    }

    public final void onRangingError(int api) throws RemoteException {
        Parcel tdata = Parcel.obtain();
        try {
            tdata.writeInterfaceToken("com.samsung.android.mcf.ranging.IMcfUWBRangingCallback");
            tdata.writeInt(api);
            // The payload layout is int, int, string; this method always fills the last two with 0
            // and an empty string.
            tdata.writeInt(0);
            tdata.writeString("");
            remote.transact(2, tdata, null, 1);
        } finally {
            tdata.recycle();
        }
    }

    public final void onRangingStatus(int status) throws RemoteException {
        Parcel tdata = Parcel.obtain();
        try {
            tdata.writeInterfaceToken("com.samsung.android.mcf.ranging.IMcfUWBRangingCallback");
            tdata.writeInt(status);
            remote.transact(3, tdata, null, 1);
        } finally {
            tdata.recycle();
        }
    }
}
