/*
 * Builds a "0xA to 0xB" label when asked, from a profile sid and a start value: mode 0 uses the
 * handover sid and any other mode uses the transfer sid.
 */
package app.ble2;

import java.util.function.Supplier;

public final class HexRangeSupplier implements Supplier {
    public final int mode;
    public final McfBleProfile source;
    public final int start;

    public HexRangeSupplier(McfBleProfile source, int start, int mode) {
        this.mode = mode;
        this.source = source;
        this.start = start;
    }

    @Override
    public final Object get() {
        String sb1;
        int start = this.start;
        McfBleProfile source = this.source;
        // Any mode other than 0 takes the default branch; e.g. transferSid 10 and start 255 give
        // "0xa to 0xff", because toHexString prints lowercase digits without padding.
        switch (this.mode) {
            default:
                int transferSid = source.transferSid;
                sb1 = "0x" +
                        Integer.toHexString(transferSid) +
                        " to 0x" +
                        Integer.toHexString(start);
                break;
            case 0:
                int handoverSid = source.handoverSid;
                sb1 = "0x" +
                        Integer.toHexString(handoverSid) +
                        " to 0x" +
                        Integer.toHexString(start);
                break;
        }
        return sb1;
    }
}
