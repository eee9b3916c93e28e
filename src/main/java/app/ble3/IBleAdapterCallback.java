/*
 * Binder callback interface that delivers an adapter status code with its state.
 */
package app.ble3;

import android.os.IInterface;
import android.os.RemoteException;

public interface IBleAdapterCallback extends IInterface {
    void onStatusChanged(int status, int state) throws RemoteException;
}
