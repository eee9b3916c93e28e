/*
 * Lazily joins two shorts and a byte into an "a / b / c" log text when get is called. Each value
 * is printed as a signed int, so a byte holding 0xFF shows as -1.
 */
package app.uwb;

import java.util.function.Supplier;

public final class TripleValueMessage implements Supplier {
    public final short firstValue;
    public final short secondValue;
    public final byte thirdByte;

    public TripleValueMessage(short firstValue, short secondValue, byte thirdByte) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdByte = thirdByte;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        return ((int) this.firstValue) + " / " + ((int) this.secondValue) + " / " + ((int) this.thirdByte);
    }
}
