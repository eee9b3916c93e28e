/*
 * Supplies log text lazily, so hex conversion and masking run only when get is called. Kinds 0 and
 * 1 both give the masked hex of remote and local. Any other kind reports the two array lengths as
 * sizes before and after GZIP, so lengths 1200 and 300 give "GZIP compress 1200 to 300".
 */
package app.bluetooth.subscriber;

import logging.Logger;
import app.util.BinaryUtil;
import java.util.function.Supplier;

/** Builds lazy log text for key comparisons and compression results; kind selects the text. */
public final class LogMessageSupplier implements Supplier {
    public final int kind;
    public final byte[] remote;
    public final byte[] local;

    public LogMessageSupplier(int kind, byte[] remote, byte[] local) {
        super();
        this.kind = kind;
        this.remote = remote;
        this.local = local;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return "remote = " + Logger.maskValue(BinaryUtil.bytesToHex(remote)) + ", local = " + Logger.maskValue(BinaryUtil.bytesToHex(local));
            case 1:
                return "remote = " + Logger.maskValue(BinaryUtil.bytesToHex(remote)) + ", local = " + Logger.maskValue(BinaryUtil.bytesToHex(local));
            // Here remote and local only supply lengths; their contents are not read.
            default:
                return "GZIP compress " + remote.length + " to " + local.length;
        }
    }
}
