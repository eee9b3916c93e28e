/*
 * Abstract Binder base for McfEventCallback implementations with only a transaction constant.
 */
package app.mcf;

import android.os.Binder;

public abstract class McfEventCallbackStub extends Binder implements McfEventCallback {
    public static final int TRANSACTION_ID = 0;
}
