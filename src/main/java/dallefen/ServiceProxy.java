/*
 * AdvertiseResultType whose asBinder returns the public binder field, which is null until
 * assigned.
 */
package dallefen;

import android.os.IBinder;

public final class ServiceProxy implements AdvertiseResultType {
    public IBinder binder;

    public final IBinder asBinder() {
        return this.binder;
    }
}
