/*
 * Builds the log text for AdvertiseCallbackManager lazily: the id in hex, then one of the
 * manager's combined masks in hex. The mask is read when get runs, not when the supplier is made,
 * so it shows the state after the logged change. Kinds 1, 2 and 3 show combinedFlags. Kind 0, and
 * any other value, shows combinedRspFlags under the "combinedRsp" label.
 */
package app.ble.callbacks;

import java.util.function.Supplier;

import app.ble.BleHelpers;

public final class HexDumpSupplier implements Supplier {
    public final int id;
    public final int kind;
    public final AdvertiseCallbackManager owner;

    public HexDumpSupplier(AdvertiseCallbackManager owner, int id, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final Object get() {
        // The callers pass kind 0 for legacy removal, 1 for non-legacy removal, 2 for put and 3
        // for update.
        int i = this.id;
        AdvertiseCallbackManager advertiseCallbackManager = this.owner;
        switch (this.kind) {
            case 0:
                StringBuilder builder = new StringBuilder("0x");
                BleHelpers.appendHexAndText(i, builder, ", combinedRsp = 0x");
                return BleHelpers.appendHex(advertiseCallbackManager.combinedRspFlags, builder);
            case 1:
                StringBuilder builder2 = new StringBuilder("0x");
                BleHelpers.appendHexAndText(i, builder2, ", combined = 0x");
                return BleHelpers.appendHex(advertiseCallbackManager.combinedFlags, builder2);
            case 2:
                StringBuilder builder3 = new StringBuilder("0x");
                BleHelpers.appendHexAndText(i, builder3, ", combined = 0x");
                return BleHelpers.appendHex(advertiseCallbackManager.combinedFlags, builder3);
            case 3:
                StringBuilder builder4 = new StringBuilder("0x");
                BleHelpers.appendHexAndText(i, builder4, ", combined = 0x");
                return BleHelpers.appendHex(advertiseCallbackManager.combinedFlags, builder4);
            default:
                StringBuilder builder5 = new StringBuilder("0x");
                BleHelpers.appendHexAndText(i, builder5, ", combinedRsp = 0x");
                return BleHelpers.appendHex(advertiseCallbackManager.combinedRspFlags, builder5);
        }
    }
}
