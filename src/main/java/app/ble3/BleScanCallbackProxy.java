/*
 * Forwards scan outcomes to a remote binder as one-way transactions, with results as code 1 and
 * failures as code 2. Each Parcel is recycled in finally.
 */
package app.ble3;

import android.bluetooth.le.ScanResult;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BleScanCallbackProxy implements IBleScanCallback {
    /**
     * Must be set before any callback; with a null binder every call throws NullPointerException.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public void onScanFailed(int error) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(
                    "com.samsung.android.mcf.ble.IBleScanCallback");
            _data.writeInt(error);
            remote.transact(2, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }

    @Override
    public void onScanResult(ScanResult item) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
            _data.writeInterfaceToken(
                    "com.samsung.android.mcf.ble.IBleScanCallback");
            // A 1 or 0 marker tells the receiver whether a ScanResult follows, so a null result is
            // sent as the marker alone.
            if (item != null) {
                _data.writeInt(1);
                item.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }

            remote.transact(1, _data, null, 1);
        } finally {
            _data.recycle();
        }
    }
}
