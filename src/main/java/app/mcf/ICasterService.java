/*
 * Binder interface of the caster service. It has eleven methods, each paired with a transaction
 * code, that pass ints and PersistableBundle options and may throw RemoteException.
 */
package app.mcf;

import android.os.IInterface;
import android.os.PersistableBundle;
import android.os.RemoteException;

public interface ICasterService extends IInterface {
    /**
     * Interface token for this service; a receiver that enforces it rejects calls carrying any
     * other string.
     */
    String DESCRIPTOR = "com.samsung.android.mcf.ISubscribeCallback";

    // The one-way transaction code of each method, numbered in declaration order.
    int TRANSACTION_onHandoverResult = 1;
    int TRANSACTION_setMode = 2;
    int TRANSACTION_startCasting = 3;
    int TRANSACTION_onHandoverStopped = 4;
    int TRANSACTION_onDiscoveryStopped = 5;
    int TRANSACTION_setState = 6;
    int TRANSACTION_resume = 7;
    int TRANSACTION_sendCommand = 8;
    int TRANSACTION_setVolume = 9;
    int TRANSACTION_onPilotAdvertiseStopped = 10;
    /**
     * A new method takes the next unused code; renumbering an existing code breaks callers that
     * still send the old number.
     */
    int TRANSACTION_onReceiveHandoverResponse = 11;

    void onHandoverResult(int result, PersistableBundle options) throws RemoteException;
	void setMode(int mode) throws RemoteException;
	void startCasting(int deviceId, PersistableBundle options) throws RemoteException;
	void onHandoverStopped() throws RemoteException;
	void onDiscoveryStopped() throws RemoteException;
	void setState(int state) throws RemoteException;
	void resume() throws RemoteException;
	void sendCommand(PersistableBundle options) throws RemoteException;
	void setVolume(int volume) throws RemoteException;
    void onPilotAdvertiseStopped() throws RemoteException;
    void onReceiveHandoverResponse(int status, PersistableBundle options) throws RemoteException;
}
