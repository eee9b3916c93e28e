/*
 * Builds one of ten status log lines from two ints only when get() is called, with kind choosing
 * the labels and the number format. valueA always comes first; the labels change its meaning, as a
 * session id, count, tx power, result or old value.
 */
package ble.device;

import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class StatusLogText implements Supplier {
    public final int kind;
    public final int valueA;
    public final int valueB;

    public StatusLogText(int valueA, int valueB, int kind) {
        this.kind = kind;
        this.valueA = valueA;
        this.valueB = valueB;
    }

    @Override
    public final Object get() {
        int value = this.valueA;
        StringBuilder sb;
        switch (this.kind) {
            // Session id in unpadded hex, then the auth type in decimal.
            case 0:
                sb = new StringBuilder("bleSID = 0x");
                sb.append(Integer.toHexString(value));
                sb.append(", authType = ");
                sb.append(this.valueB);
                return sb.toString();
            // Two decimal counts, labelled as current and maximum.
            case 1:
                sb = new StringBuilder("count_slave = ");
                sb.append(value);
                sb.append(", count_max = ");
                sb.append(this.valueB);
                return sb.toString();
            // Kinds 2 and 3 produce identical text.
            case 2:
                sb = new StringBuilder("txPower = ");
                sb.append(value);
                sb.append(", status = ");
                sb.append(this.valueB);
                return sb.toString();
            case 3:
                sb = new StringBuilder("txPower = ");
                sb.append(value);
                sb.append(", status = ");
                sb.append(this.valueB);
                return sb.toString();
            // Kinds 4 and 7 both carry the DISCONNECT prefix and produce identical text; kind 5
            // differs only in having no prefix.
            case 4:
                sb = new StringBuilder("(DISCONNECT) result = ");
                sb.append(value);
                sb.append(", reason = ");
                sb.append(this.valueB);
                return sb.toString();
            case 5:
                sb = new StringBuilder("result = ");
                sb.append(value);
                sb.append(", reason = ");
                sb.append(this.valueB);
                return sb.toString();
            // Same result and reason pair as kind 5, prefixed with GATT_RESULT.
            case 6:
                sb = new StringBuilder("(GATT_RESULT) result = ");
                sb.append(value);
                sb.append(", reason = ");
                sb.append(this.valueB);
                return sb.toString();
            case 7:
                sb = new StringBuilder("(DISCONNECT) result = ");
                sb.append(value);
                sb.append(", reason = ");
                sb.append(this.valueB);
                return sb.toString();
            // Both values print as unpadded hex: 0x1A and 0x2B give "Remote bleSID = 0x1a is not
            // matched with Filter = 0x2b".
            case 8:
                sb = new StringBuilder("Remote bleSID = 0x");
                sb.append(Integer.toHexString(value));
                sb.append(" is not matched with Filter = 0x");
                sb.append(Integer.toHexString(this.valueB));
                return sb.toString();
            // Any kind above 8, or a negative one, reports valueA as old and valueB as new, e.g.
            // "old [1] --> new [2]".
            default:
                sb = new StringBuilder("old [");
                sb.append(value);
                sb.append("] --> new [");
                sb.append(this.valueB);
                sb.append("]");
                return sb.toString();
        }
    }
}
