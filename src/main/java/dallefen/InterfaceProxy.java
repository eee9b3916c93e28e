/*
 * IInterface that returns its public binder field, which is null until assigned.
 */
package dallefen;

import android.os.IBinder;
import android.os.IInterface;

public final class InterfaceProxy implements IInterface {
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return this.binder;
    }
}
