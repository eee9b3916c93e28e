/*
 * Implements VersionedWrapper on the caller side by sending binder transactions through
 * RemoteProxy.transact. Code 2 reads back an int version, and code 1 reads back a binder that
 * becomes an ObjectWrapper. Each call writes the interface token first and recycles the reply
 * parcel after reading it.
 */
package app.connection;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderProxy;
import binder.ObjectWrapper;
import binder.ObjectWrapperStub;

import binder2.RemoteProxy;

public final class WrapperProxy extends RemoteProxy implements VersionedWrapper {

    public WrapperProxy(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }

    @Override
    public final int getVersion() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(descriptor);
        Parcel transact = transact(obtain, 2);
        int streamVersion = transact.readInt();
        transact.recycle();
        return streamVersion;
    }

    @Override
    public final ObjectWrapper getWrapper() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(descriptor);
        Parcel transact = transact(obtain, 1);
        IBinder readStrongBinder = transact.readStrongBinder();
        int stubVersion = ObjectWrapperStub.version;
        ObjectWrapper objectWrapper2;
        // A null binder gives a null wrapper. A binder whose local interface is already an
        // ObjectWrapper is used directly; otherwise a BinderProxy wraps it under the
        // IObjectWrapper descriptor.
        if (readStrongBinder == null) {
            objectWrapper2 = null;
        } else {
            IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            if (queryLocalInterface instanceof ObjectWrapper) {
                objectWrapper2 = (ObjectWrapper) queryLocalInterface;
            } else {
                objectWrapper2 = new BinderProxy(readStrongBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }
        transact.recycle();
        return objectWrapper2;
    }

}
