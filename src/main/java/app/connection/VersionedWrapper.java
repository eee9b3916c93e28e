/*
 * Declares a binder interface whose two calls return a version number and an ObjectWrapper, and
 * either call may throw RemoteException.
 */
package app.connection;

import android.os.IInterface;
import android.os.RemoteException;

import binder.ObjectWrapper;

public interface VersionedWrapper extends IInterface {
    int getVersion() throws RemoteException;

    ObjectWrapper getWrapper() throws RemoteException;
}
