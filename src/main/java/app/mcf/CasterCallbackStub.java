/*
 * Abstract Binder base for ICasterCallback implementations that declares only a transaction
 * constant.
 */
package app.mcf;

import android.os.Binder;

public abstract class CasterCallbackStub extends Binder implements ICasterCallback {
    public static final int TRANSACTION_ID = 0;
}
