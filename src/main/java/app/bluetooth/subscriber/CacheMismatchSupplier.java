/*
 * Formats the result of a cache check for a log line, with both masks in lowercase hex without a
 * prefix; for example 6, 2 and false give "required=6 cached=2 ret=false".
 */
package app.bluetooth.subscriber;

import java.util.function.Supplier;

public final class CacheMismatchSupplier implements Supplier {

    @Override
    public final String get() {
        var callbackId = requiredSid;
        var code = cachedSid;
        var callbackFlag = result;
        var classString = "required=" + Integer.toHexString(callbackId) + " cached=" + Integer.toHexString(code) + " ret=" + callbackFlag;
        return classString;
    }

    public CacheMismatchSupplier(int n, int n2, boolean bl) {
        requiredSid = n;
        cachedSid = n2;
        result = bl;
    }

    public final int requiredSid;
    public final int cachedSid;
    public final boolean result;

}
