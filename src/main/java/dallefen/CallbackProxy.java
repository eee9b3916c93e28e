/*
 * Holds an IBinder in a public field and hands it back from asBinder.
 */
package dallefen;

import android.os.IBinder;

public final class CallbackProxy implements CallbackInterface {
    public IBinder binder;

    public final IBinder asBinder() {
        return this.binder;
    }
}
