/*
 * Formats the debug line for an ignored repeat advertisement, with address, connId and the
 * sequence byte in hex.
 */
package app.bluetooth.subscriber;

import java.util.function.Supplier;

import app.util.BinaryUtil;

public final class DuplicateNoticeSupplier implements Supplier {

    public DuplicateNoticeSupplier(String address, int connId, byte seqNum, int n) {
        this.kind = n;
        this.address = address;
        this.connId = connId;
        this.seqNum = seqNum;
    }

    @Override
    public final Object get() {
        // ScanResultHandler uses kind 0 for a nonzero connId, kind 1 for scanInterval 2, and kind
        // 2 for an already received sequence byte.
        return switch (kind) {
            case 0 -> "already connected (" + address + ", " + connId + " / #" + BinaryUtil.byteToHex(seqNum) + ")";
            case 1 -> "already rejected (" + address + ", " + connId + " / #" + BinaryUtil.byteToHex(seqNum) + ")";
            default -> "already received (" + address + ", " + connId + " / #" + BinaryUtil.byteToHex(seqNum) + ")";
        };
    }

    public final String address;
    public final int connId;
    public final int kind;
    public final byte seqNum;

}
