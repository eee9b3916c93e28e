/*
 * Server-side Binder stub for IDalleFen. The constructor registers this object under its
 * descriptor, so callers in the same process receive it directly. onTransact unmarshals each
 * incoming call by its code, enforces the interface token for ordinary call codes and writes a
 * reply. Of the codes it handles, only code 3 reaches the subclass, through handleMessage; unknown
 * codes go to Binder's own handling.
 */
package app.mcf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import app.sync.SemInsyncEventListener;

public abstract class DalleFenStub extends Binder implements IDalleFen {
    public DalleFenStub() {
        this.attachInterface(this, "com.samsung.android.mcf.IDalleFen");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes 1 through 16777215 are the range for interface methods, and only those carry the
        // interface token. System codes, such as the descriptor query answered just below, skip
        // enforceInterface.
        boolean isIn = code < 1 || code > 16777215;
        if (!isIn) {
            data.enforceInterface("com.samsung.android.mcf.IDalleFen");
        }

        if (code == 1598968902) {
            reply.writeString("com.samsung.android.mcf.IDalleFen");
            return true;
        } else {
            switch (code) {
                // Reads a listener binder and resolves it to a SemInsyncEventListener only when it
                // is a local object in this process, since queryLocalInterface yields null for
                // remote proxies. It then replies with no exception and 0.
                case 1: {
                    SemInsyncEventListener listener = null;
                    final IBinder token = data.readStrongBinder();
                    if (token != null) {
                        final IInterface iface = token.queryLocalInterface("com.samsung.android.net.ISemInsyncEventListener");
                        if (iface != null && (iface instanceof SemInsyncEventListener)) {
                            listener = (SemInsyncEventListener) iface;
                        }
                    }

                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                }
                // Handled the same way as code 1.
                case 2: {
                    SemInsyncEventListener listener = null;
                    final IBinder token = data.readStrongBinder();
                    if (token != null) {
                        final IInterface iface = token.queryLocalInterface("com.samsung.android.net.ISemInsyncEventListener");
                        if (iface != null && (iface instanceof SemInsyncEventListener)) {
                            listener = (SemInsyncEventListener) iface;
                        }
                    }

                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                }
                case 3: {
                    Message msg = null;
                    // A nonzero int signals that a Message follows; zero means handleMessage
                    // receives null.
                    if (data.readInt() != 0) {
                        msg = Message.CREATOR.createFromParcel(data);
                    }

                    int result = this.handleMessage(msg);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Consumes the optional Message the same way as code 3, but replies with a null
                // string.
                case 4: {
                    Message msg = null;
                    if (data.readInt() != 0) {
                        msg = Message.CREATOR.createFromParcel(data);
                    }

                    reply.writeNoException();
                    reply.writeString(null);
                    return true;
                }
                // Other codes, including system ones, go to Binder's default handling.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
