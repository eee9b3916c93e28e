/*
 * Formats an int in hex together with a VersionedJson only when get() is called. Kind 1 adds only
 * the version byte; every other kind adds the full description from VersionedJson.describe.
 */
package ble.device;

import app.ble.BleHelpers;
import app.util.BinaryUtil;

import java.util.function.Supplier;

public final class ValueLogText implements Supplier {
    public final int kind;
    public final int value;
    public final VersionedJson info;

    public ValueLogText(int value, VersionedJson versionedJson, int kind) {
        this.kind = kind;
        this.value = value;
        this.info = versionedJson;
    }

    @Override
    public final Object get() {
        VersionedJson versionedJson = this.info;
        int value = this.value;
        // Kind 0 shares its branch with default, so any kind other than 1 gives "0x" plus the hex
        // value and the described JSON.
        switch (this.kind) {
            case 0:
            default:
                StringBuilder sb = new StringBuilder("0x");
                sb.append(Integer.toHexString(value));
                sb.append(", ");
                sb.append(VersionedJson.describe(versionedJson));
                return sb.toString();
            // Reads only the version field of info; a null info throws NullPointerException in
            // this branch as well as in the other one.
            case 1:
                StringBuilder sb2 = new StringBuilder("0x");
                BleHelpers.appendHexAndText(value, sb2, ", at version = 0x");
                sb2.append(BinaryUtil.byteToHex(versionedJson.version));
                return sb2.toString();
        }
    }
}
