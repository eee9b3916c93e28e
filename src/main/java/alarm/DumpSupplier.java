/*
 * Builds a debug line lazily for ConnectionController's register and unregister logs, so the text
 * is only made if the logger calls get. Both modes produce the same form: "id : 0x", then the
 * entry code and ", size: " passed through BleHelpers.appendHexAndText, then the bundle's entry
 * count.
 */
package alarm;

import app.ble.BleHelpers;

import java.util.function.Supplier;

public final class DumpSupplier implements Supplier {
    public final int mode;
    public final DataBundle bundle;
    public final CallbackEntry entry;

    public DumpSupplier(DataBundle bundle, CallbackEntry entry, int mode) {
        this.mode = mode;
        this.bundle = bundle;
        this.entry = entry;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                DataBundle dataBundle = this.bundle;
                CallbackEntry callbackEntry = this.entry;
                dataBundle.getClass();
                StringBuilder stringBuilder = new StringBuilder().append("id : 0x");
                BleHelpers.appendHexAndText(callbackEntry.code, stringBuilder, ", size: ");
                // The count is read when get runs, after the logged put or remove has already
                // changed the array.
                return stringBuilder.append(dataBundle.entries.size()).toString();
            default:
                DataBundle dataBundle2 = this.bundle;
                CallbackEntry callbackEntry2 = this.entry;
                dataBundle2.getClass();
                StringBuilder stringBuilder2 = new StringBuilder().append("id : 0x");
                BleHelpers.appendHexAndText(callbackEntry2.code, stringBuilder2, ", size: ");
                return stringBuilder2.append(dataBundle2.entries.size()).toString();
        }
    }
}
