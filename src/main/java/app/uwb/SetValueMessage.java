/*
 * Formats two shorts for logging as a set value and an in-packet value, widening each to int so
 * that both print as signed decimals.
 */
package app.uwb;

import java.util.function.Supplier;

public final class SetValueMessage implements Supplier {
    public final short value;
    public final short packetValue;

    public SetValueMessage(short value, short packetValue) {
        this.value = value;
        this.packetValue = packetValue;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return "set value : " + ((int) this.value) + "   in packet : " + ((int) this.packetValue);
    }
}
