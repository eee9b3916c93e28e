/*
 * Base class for Binder services. The constructor registers the object as its own local interface
 * under the given descriptor. onTransact then routes incoming calls to dispatchTransaction, which
 * subclasses override to handle their codes and return true when they do.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

@SuppressWarnings("unused")
public abstract class RemoteStub extends Binder implements IInterface {

    public RemoteStub(final String descriptor) {
        super();

        this.transactMode = 1;

        // attachInterface makes queryLocalInterface(descriptor) return this object, so callers in
        // the same process get it directly without parcelling.
        attachInterface(this, descriptor);
    }

    public final int transactMode;

    @Override
    public IBinder asBinder() { return this; }

    /**
     * By default, every code is reported as unhandled by returning false.
     */
    public boolean dispatchTransaction(int code, Parcel parcel, Parcel reply) {
        return false;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (transactMode) {
            case 1:
                // Codes above the last user call code are handled by Binder first.
                if (code > 0xFFFFFF) {
                    if (super.onTransact(code, data, reply, flags))
                        return true;
                }
                else data.enforceInterface(getInterfaceDescriptor());

                return dispatchTransaction(code, data, reply);
        }

        return super.onTransact(code, data, reply, flags);
    }
}
