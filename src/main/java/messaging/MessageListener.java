package messaging;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

/**
 * Client side of the messaging callback (IMcfMessageCallback). Transaction 1 is the message
 * result and 2 a received message, both sent by MessageCallback; 3 is the device status.
 */
public final class MessageListener implements IInterface {
    public static final int TRANSACTION_onDeviceStatus = 3;

    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /** One-way call: the bundle (after a presence marker), then status and value. */
    public final void onDeviceStatus(PersistableBundle device, int status, int value) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.samsung.android.mcf.messaging.IMcfMessageCallback");
            if (device != null) {
                data.writeInt(1);
                device.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeInt(status);
            data.writeInt(value);
            this.remote.transact(TRANSACTION_onDeviceStatus, data, null, 1);
        } finally {
            data.recycle();
        }
    }
}
