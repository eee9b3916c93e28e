/*
 * Forwards ICasterService callbacks to a remote binder, and each method hands its transaction code
 * and arguments to send. send builds a parcel with the interface token, then the int argument if
 * there is one, then the bundle through McfHelper.writePersistableBundle. It transacts one-way
 * with no reply parcel, so nothing from the receiver's handling comes back. The parcel is recycled
 * in finally, even when transact throws.
 */
package subscribe;

import android.os.IBinder;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import app.mcf.ICasterService;
import app.mcf.util.McfHelper;

/**
 * Forwards a subscriber client's callbacks over its binder: one-way calls with the codes that
 * ICasterService lists, the arguments in declaration order, a bundle behind a presence flag.
 */
public final class SubscribeCallbackProxy implements ICasterService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    /**
     * A null value writes no int, so methods without an int argument pass null through the boxed
     * Integer; withBundle is kept apart from bundle so that a null bundle is still written for
     * methods that carry one.
     */
    private void send(int code, Integer value, PersistableBundle bundle, boolean withBundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Writing the int before the bundle keeps declaration order, as in
            // onHandoverResult(result, options).
            if (value != null) {
                data.writeInt(value);
            }
            if (withBundle) {
                McfHelper.writePersistableBundle(data, bundle);
            }
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onHandoverResult(int result, PersistableBundle options) throws RemoteException {
        send(TRANSACTION_onHandoverResult, result, options, true);
    }

    @Override
    public void setMode(int mode) throws RemoteException {
        send(TRANSACTION_setMode, mode, null, false);
    }

    @Override
    public void startCasting(int deviceId, PersistableBundle options) throws RemoteException {
        send(TRANSACTION_startCasting, deviceId, options, true);
    }

    @Override
    public void onHandoverStopped() throws RemoteException {
        // Methods without arguments send only the interface token.
        send(TRANSACTION_onHandoverStopped, null, null, false);
    }

    @Override
    public void onDiscoveryStopped() throws RemoteException {
        send(TRANSACTION_onDiscoveryStopped, null, null, false);
    }

    @Override
    public void setState(int state) throws RemoteException {
        send(TRANSACTION_setState, state, null, false);
    }

    @Override
    public void resume() throws RemoteException {
        send(TRANSACTION_resume, null, null, false);
    }

    @Override
    public void sendCommand(PersistableBundle options) throws RemoteException {
        // sendCommand writes a bundle but no int, so its parcel holds the token followed directly
        // by the bundle.
        send(TRANSACTION_sendCommand, null, options, true);
    }

    @Override
    public void setVolume(int volume) throws RemoteException {
        send(TRANSACTION_setVolume, volume, null, false);
    }

    @Override
    public void onPilotAdvertiseStopped() throws RemoteException {
        send(TRANSACTION_onPilotAdvertiseStopped, null, null, false);
    }

    @Override
    public void onReceiveHandoverResponse(int status, PersistableBundle options) throws RemoteException {
        send(TRANSACTION_onReceiveHandoverResponse, status, options, true);
    }
}
