/*
 * Builds a log line for a session id and a byte array only when get() is called. Every kind starts
 * with the id as unpadded hex, then a comma; the kind only picks how the bytes are rendered.
 */
package ble.device;

import app.util.BinaryUtil;

import logging.Logger;

import java.util.function.Supplier;

public final class SidDataLogText implements Supplier {
    public final int kind;
    
    public final int sid;
    public final byte[] data;

    public SidDataLogText(byte[] data, int sid, int kind) {
        this.kind = kind;
        this.sid = sid;
        this.data = data;
    }

    @Override
    public final Object get() {
        int sid = this.sid;
        byte[] data = this.data;
        switch (this.kind) {
            // Kind 0 turns the bytes into one hex string and passes it through
            // Logger.formatHexLine.
            case 0:
                StringBuilder sb = new StringBuilder("bleSID = 0x");
                sb.append(Integer.toHexString(sid));
                sb.append(", ");
                sb.append(Logger.formatHexLine(BinaryUtil.bytesToHex(data)));
                return sb.toString();
            // Kind 1 and any other kind give identical text, a BinaryUtil hex dump of the bytes.
            case 1:
                StringBuilder sb2 = new StringBuilder("bleSID = 0x");
                sb2.append(Integer.toHexString(sid));
                sb2.append(", ");
                sb2.append(BinaryUtil.bytesToHexDump(data));
                return sb2.toString();
            default:
                StringBuilder sb3 = new StringBuilder("bleSID = 0x");
                sb3.append(Integer.toHexString(sid));
                sb3.append(", ");
                sb3.append(BinaryUtil.bytesToHexDump(data));
                return sb3.toString();
        }
    }
}
