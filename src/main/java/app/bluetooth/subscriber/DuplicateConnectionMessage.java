/*
 * Builds log text lazily as a Supplier from a name and a sequence byte shown in hex. Kinds 0, 2
 * and 3 give the same duplicate-ignored text, and kind 1 and every other kind give the same
 * reconnect text.
 */
package app.bluetooth.subscriber;

import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class DuplicateConnectionMessage implements Supplier {
    public final int kind;
    public final String name;
    public final byte sequence;

    /**
     * Both constructors set the same three fields and differ only in the order of the byte and the
     * String, so callers just have to match the overload they use.
     */
    public DuplicateConnectionMessage(byte b, String str, int i) {
        this.kind = i;
        this.sequence = b;
        this.name = str;
    }

    public DuplicateConnectionMessage(String str, byte b, int i) {
        this.kind = i;
        this.name = str;
        this.sequence = b;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return "ignore - dup#" + BinaryUtil.byteToHex(this.sequence) + " for (" + this.name + ")";
            case 1:
                return "try to connect again (" + this.name + " / #" + BinaryUtil.byteToHex(this.sequence) + ")";
            case 2:
                return "ignore - dup#" + BinaryUtil.byteToHex(this.sequence) + " for (" + this.name + ")";
            case 3:
                return "ignore - dup#" + BinaryUtil.byteToHex(this.sequence) + " for (" + this.name + ")";
            default:
                return "try to connect again (" + this.name + " / #" + BinaryUtil.byteToHex(this.sequence) + ")";
        }
    }
}
