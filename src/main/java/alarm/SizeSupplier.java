/*
 * Lazily supplies "size : " with the timer's current callback count for a debug log; both modes
 * give the same text.
 */
package alarm;

import java.util.function.Supplier;

public final class SizeSupplier implements Supplier {
    public final int mode;
    public final CallbackTimer timer;

    public SizeSupplier(CallbackTimer timer, int mode) {
        this.mode = mode;
        this.timer = timer;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                return "size : " + this.timer.callbacks.size();
            default:
                return "size : " + this.timer.callbacks.size();
        }
    }
}
