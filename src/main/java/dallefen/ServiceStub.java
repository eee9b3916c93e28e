/*
 * Abstract Binder base for AdvertiseResultType implementations, defining transaction id 0.
 */
package dallefen;

import android.os.Binder;

public abstract class ServiceStub extends Binder implements AdvertiseResultType
{
    public static final int TRANSACTION_ID = 0;
}
