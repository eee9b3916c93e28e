/*
 * Holds a remote IBinder together with its interface descriptor and hands that binder back from
 * asBinder; it defines no transaction methods of its own.
 */
package R;

import android.os.IBinder;
import android.os.IInterface;

public final class TelemetryServiceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    public TelemetryServiceProxy(IBinder binder, String descriptor) {
        this.remote = binder;
        this.descriptor = descriptor;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }
}
