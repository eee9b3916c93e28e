/*
 * Builds log text on demand, for example for Logger.debugLazy in the handover fan-out, so the
 * string is formed only when the log needs it. The kind chosen at construction picks a fixed
 * prefix, and the single int is added either through BinaryUtil.appendHex or in decimal by plain
 * string concatenation.
 */
package app.callback;

import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class LogMessageSupplier implements Supplier {
    /**
     * The only number in the message. Depending on the kind, callers pass a bleSID, a bit set of
     * missing values or a count.
     */
    public final int value;
    public final int kind;

    /**
     * The kind comes second here even though it selects the whole message.
     */
    public LogMessageSupplier(int i, int kind2) {
        this.kind = kind2;
        this.value = i;
    }

    /**
     * Many kinds give the same prefix and differ only in how the number is written. Kind 1 with 5
     * passes 5 to appendHex after "missing callback of ", while kind 2 with 26 yields "missing
     * callback of 26".
     */
    @Override
    public final Object get() {
        int bleSID = this.value;
        switch (this.kind) {
            case 0:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 1:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 2:
                // Decimal kinds 2, 3, 8, 13 and 15 to 18 print the raw int, so a bit set such as
                // 0x5 appears as 5.
                return "missing callback of " + bleSID;
            case 3:
                return "missing callback of " + bleSID;
            case 4:
                {
                    // Kinds 4 and 10 share the "publish (2) to " prefix, while kind 7 uses
                    // "publish to ".
                    StringBuilder builder = new StringBuilder("publish (2) to ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 5:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 6:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 7:
                {
                    StringBuilder builder = new StringBuilder("publish to ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 8:
                return "missing callback of " + bleSID;
            case 9:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 10:
                {
                    StringBuilder builder = new StringBuilder("publish (2) to ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 11:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 12:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 13:
                return "missing callback of " + bleSID;
            case 14:
                {
                    StringBuilder builder = new StringBuilder("missing callback of ");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 15:
                return "missing callback of " + bleSID;
            case 16:
                return "missing callback of " + bleSID;
            case 17:
                return "missing callback of " + bleSID;
            case 18:
                return "missing callback of " + bleSID;
            case 19:
                {
                    // Kind 19 writes only the hex value after a bare 0x prefix, with no other
                    // words.
                    StringBuilder builder = new StringBuilder("0x");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 20:
                {
                    StringBuilder builder = new StringBuilder("combined = 0x");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 21:
                {
                    StringBuilder builder = new StringBuilder("bleSID = 0x");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 22:
                {
                    StringBuilder builder = new StringBuilder("bleSID = 0x");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 23:
                // Kinds 23 to 26 report counts, a transmit power value or an unknown packet type,
                // all in decimal.
                return "try to disconnect. connectedCount = " + bleSID;
            case 24:
                return "connectedCount = " + bleSID;
            case 25:
                return "customTxPower : " + bleSID;
            case 26:
                return "(DATA_EXCHANGE_UUID) unknown type = " + bleSID;
            case 27:
                {
                    // Kinds 27 and 28 give the same screen-off scan message, with the value in
                    // hex.
                    StringBuilder builder = new StringBuilder("screenOffScan is not allowed for 0x");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            case 28:
                {
                    StringBuilder builder = new StringBuilder("screenOffScan is not allowed for 0x");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
            default:
                {
                    // Any kind above 28, or a negative kind, lands here, so an unexpected kind
                    // still produces a message instead of failing.
                    StringBuilder builder = new StringBuilder("can't find callbacks for 0x");
                    return BinaryUtil.appendHex(bleSID, builder);
                }
        }
    }
}
