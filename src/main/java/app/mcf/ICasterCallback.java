package app.mcf;

import android.os.IInterface;
import android.os.PersistableBundle;
import android.os.RemoteException;

/**
 * A caster client's callback, descriptor com.samsung.android.mcf.ICasterCallback. The service
 * calls it one-way through CasterCallbackProxy or by hand-built parcels.
 */
public interface ICasterCallback extends IInterface {
    int TRANSACTION_onAdvertiseStopped = 2;

    void onAdvertiseStarted(int status) throws RemoteException;

    void onConnectionStateChanged(int status, PersistableBundle bundle) throws RemoteException;
}
