/*
 * Builds an authentication log line only when get() is called; the constructor just stores the
 * session id, auth type and payload. get() writes the id in hex and the payload through
 * BinaryUtil.bytesToHexDump.
 */
package ble.device;

import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class AuthPayloadLogText implements Supplier {
    public final int bleSid;
    public final int authType;
    public final byte[] payload;

    public AuthPayloadLogText(byte[] payload, int bleSid, int authType) {
        this.bleSid = bleSid;
        this.authType = authType;
        this.payload = payload;
    }

    @Override
    public final Object get() {
        StringBuilder sb = new StringBuilder("bleSID = 0x");
        // Integer.toHexString gives unpadded, unsigned hex, so 26 prints as 1a and -1 as ffffffff.
        sb.append(Integer.toHexString(this.bleSid));
        sb.append(", authType = ");
        sb.append(this.authType);
        sb.append(", payload = ");
        byte[] data = this.payload;
        sb.append(BinaryUtil.bytesToHexDump(data));
        return sb.toString();
    }
}
