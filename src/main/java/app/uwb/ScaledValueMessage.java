/*
 * Formats a short for logging with its value scaled by 6/5 in integer math, so 10 shows as 12 and
 * 7 as 8, beside the raw value.
 */
package app.uwb;

import java.util.function.Supplier;

public final class ScaledValueMessage implements Supplier {
    public final short value;

    public ScaledValueMessage(short value) {
        this.value = value;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return "set value : " + ((this.value * 6) / 5) + "   in packet : " + ((int) this.value);
    }
}
