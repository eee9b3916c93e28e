/*
 * Ties a binder and its interface descriptor to ClientCallbacks through RemoteProxy, without
 * adding methods of its own.
 */
package app.connection;

import android.os.IBinder;

import binder2.RemoteProxy;

public final class ServiceProxy extends RemoteProxy implements ClientCallbacks {
    public ServiceProxy(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }
}
