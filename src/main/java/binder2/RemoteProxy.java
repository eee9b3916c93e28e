/*
 * Base class for binder client proxies that holds the remote IBinder and its interface descriptor;
 * transact sends a filled Parcel and returns the reply.
 */
package binder2;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

	public final IBinder binder;
	public final String descriptor;

	public RemoteProxy(IBinder remote, String interfaceDescriptor) {
		binder = remote;
		descriptor = interfaceDescriptor;
	}

	@Override
	public final IBinder asBinder() {
		return binder;
	}

	/**
	 * Always recycles data; the caller must recycle the returned reply, which is recycled here
	 * instead if the call or readException throws.
	 */
	public final Parcel transact(Parcel data, int code) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			binder.transact(code, data, reply, 0);
			reply.readException();
		} catch (RemoteException | RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
		return reply;
	}
}
