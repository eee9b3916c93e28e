package app.mcf;

import android.os.IInterface;
import android.os.PersistableBundle;
import android.os.RemoteException;

/**
 * Each method may cross a process boundary, so each declares RemoteException for a failed or dead
 * binder.
 */
public interface ICasterService extends IInterface {
    void connectDevice(int deviceId, PersistableBundle options) throws RemoteException;
	void setMode(int mode) throws RemoteException;
	void startCasting(int deviceId, PersistableBundle options) throws RemoteException;
	void stopCasting() throws RemoteException;
	void release() throws RemoteException;
	void setState(int state) throws RemoteException;
	void resume() throws RemoteException;
	void sendCommand(PersistableBundle options) throws RemoteException;
	void setVolume(int volume) throws RemoteException;
    void disconnect() throws RemoteException;
    void updateCasting(int deviceId, PersistableBundle options) throws RemoteException;
}
