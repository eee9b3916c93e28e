/*
 * Matches by integer id: mode 0 compares an AdvertiseEntry's code, and any other mode compares the
 * sessionId in the config of a map entry's UwbSession value. Passing the wrong element type throws
 * ClassCastException.
 */
package app.ble.callbacks;

import java.util.function.Predicate;

import app.uwb.UwbSession;

public final class IdPredicate implements Predicate {
    public final int id;
    public final int mode;

    public IdPredicate(int id, int mode) {
        this.mode = mode;
        this.id = id;
    }

    @Override
    public final boolean test(Object t) {
        switch (this.mode) {
            case 0:
                return ((AdvertiseEntry) t).code == this.id;
            default:
                return this.id == ((UwbSession) ((java.util.Map.Entry) t).getValue()).config.sessionId;
        }
    }
}
