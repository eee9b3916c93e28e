/*
 * Passes a remote IBinder and its descriptor to RemoteProxy, typed also as ObjectWrapper.
 */
package binder;

import android.os.IBinder;

import binder2.RemoteProxy;

public final class BinderProxy extends RemoteProxy implements ObjectWrapper {

    public BinderProxy(IBinder base, String descriptor) {
        super(base, descriptor);
    }

}
