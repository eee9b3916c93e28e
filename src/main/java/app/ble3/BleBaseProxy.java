/*
 * Wraps a remote IBinder and hands it out as its BinderSource binder.
 */
package app.ble3;

import android.os.IBinder;

public final class BleBaseProxy implements BinderSource {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
