/*
 * Kind 0 matches a string against the target, ignoring case. Any other kind matches a map entry
 * whose value is the same SocketListener object as the target, by reference and not by equals.
 */
package app.ble.callbacks;

import java.util.function.Predicate;

import app.bluetooth.SocketListener;

public final class MatchPredicate implements Predicate {
    public final int kind;
    public final Object target;

    public MatchPredicate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object t) {
        switch (this.kind) {
            case 0:
                return ((String) t).equalsIgnoreCase((String) this.target);
            default:
                return ((java.util.Map.Entry) t).getValue() == ((SocketListener) this.target);
        }
    }
}
