/*
 * Lazily builds a ranging-start log line from the caster's state description. get reads
 * describeState at call time, not at construction, and both type branches produce identical text.
 */
package app.uwb;

import java.util.function.Supplier;

public final class RangingStartMessage implements Supplier {
    public final int type;
    public final UwbCaster behavior;

    public RangingStartMessage(UwbCaster uwbCaster, int type) {
        this.type = type;
        this.behavior = uwbCaster;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.type) {
            case 0:
                return "Ranging start success " + this.behavior.describeState();
            default:
                return "Ranging start success " + this.behavior.describeState();
        }
    }
}
