/*
 * Abstract Binder base for CallbackInterface implementations, defining transaction id 0.
 */
package dallefen;

import android.os.Binder;

public abstract class CallbackStub extends Binder implements CallbackInterface {
    public static final int TRANSACTION_ID = 0;
}
