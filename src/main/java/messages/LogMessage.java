/*
 * Maps an int kind to one fixed log string in get(), so a logger can hold the supplier and fetch
 * the text only when it needs it.
 */
package messages;

import java.util.function.Supplier;

/** A fixed log text, chosen by kind, for the lines that log no values. */
public final class LogMessage implements Supplier {
    public final int kind;

    public LogMessage(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                return "not a contact number";
            case 1:
                return "client connected";
            case 2:
                return "supported";
            case 3:
                return "not confirmed by the peer";
            case 4:
                return "empty config, release";
            case 5:
                return "success";
            case 6:
                return "DISCONNECTED";
            // Any kind outside 0 to 6 gives the empty string instead of failing.
            default:
                return "";
        }
    }
}
