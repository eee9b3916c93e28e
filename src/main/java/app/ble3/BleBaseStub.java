/*
 * Abstract Binder base that also implements BinderSource and exposes a zero transaction constant.
 */
package app.ble3;

import android.os.Binder;

public abstract class BleBaseStub extends Binder implements BinderSource {
    public static final int defaultTransaction;

    static {
        defaultTransaction = 0;
    }
}
