/*
 * Supplies a log text naming the decoded session, built only when get is called; both switch
 * branches return the same string, so type does not change the output.
 */
package app.uwb;

import java.util.function.Supplier;

public final class DecodedSessionMessage implements Supplier {
    public final int type;
    public final UwbSession session;

    public DecodedSessionMessage(UwbSession uwbSession, int type) {
        this.type = type;
        this.session = uwbSession;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        switch (this.type) {
            case 0:
                return "decoded session=" + this.session;
            default:
                return "decoded session=" + this.session;
        }
    }
}
