/*
 * Holds a remote McfEventCallback binder and returns it from asBinder.
 */
package app.mcf;

import android.os.IBinder;

public final class McfEventCallbackProxy implements McfEventCallback {
    public IBinder remote;
    @Override
    public IBinder asBinder() {
        return this.remote;
    }
}
