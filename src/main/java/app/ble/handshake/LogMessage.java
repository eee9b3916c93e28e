/*
 * Builds log text only when the logger asks for it: kinds 0, 1 and 2 give the array length, and
 * any other kind gives a full hex dump.
 */
package app.ble.handshake;

import java.util.function.Supplier;

import app.util.BinaryUtil;

public final class LogMessage implements Supplier {
    public final int kind;
    public final byte[] data;

    public LogMessage(int kind, byte[] data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0: {
                return "len = " + data.length;
            }
            case 1: {
                return "len = " + data.length;
            }
            case 2: {
                return "len = " + data.length;
            }
            default: {
                return BinaryUtil.bytesToHexDump(data);
            }
        }
    }

}
