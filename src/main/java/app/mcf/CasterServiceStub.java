/*
 * Abstract Binder base for ICasterService implementations that declares only a transaction
 * constant.
 */
package app.mcf;

import android.os.Binder;

public abstract class CasterServiceStub extends Binder implements ICasterService {
    public static final int TRANSACTION_ID = 0;
}
