/*
 * Lazily formats a boolean outcome as a "done, ret=" log line when get is called.
 */
package app.uwb;

import java.util.function.Supplier;

public final class ResultMessage implements Supplier {
    public final boolean result;

    public ResultMessage(boolean result) {
        this.result = result;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return "done, ret=" + this.result;
    }
}
