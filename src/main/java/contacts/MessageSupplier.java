/*
 * Builds a log line when get is called. Kind 0 describes a ContactHelper's hashes; every other
 * kind describes a scan result being published to an entry.
 */
package contacts;

import android.bluetooth.le.ScanResult;

import alarm.CallbackEntry;
import app.ble.callbacks.BaScanEntry;
import logging.Logger;

import java.util.function.Supplier;

public final class MessageSupplier implements Supplier {
    public final int kind;
    public final Object data;
    /**
     * Printed under the label "updated" for kind 0 and "isScreenOn" otherwise; it is used only as
     * text.
     */
    public final boolean delay;
    public final Object value;

    public MessageSupplier(final int kind, final Object data, final Object value, final boolean delay) {
        this.kind = kind;
        this.data = data;
        this.delay = delay;
        this.value = value;
    }

	@Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                final ContactHelper helper = (ContactHelper) this.data;
                final StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("updated = ");
                stringBuilder.append(this.delay);
                stringBuilder.append(", ");
                stringBuilder.append(Logger.formatValue((String) this.value));
                stringBuilder.append(" : ");
                // The helper's hashes are read when get runs, so the message shows their values at
                // that moment, not at construction.
                stringBuilder.append(Logger.formatValue(ContactHelper.toHex(helper.myContactHash)));
                stringBuilder.append(" : ");
                stringBuilder.append(Logger.formatValue(ContactHelper.toHex(helper.myCrcHash)));
                return stringBuilder.toString();
            }
            default: {
                // data must be a BaScanEntry, of which only the code is printed, and value must be
                // a ScanResult.
                final CallbackEntry entry = (BaScanEntry) this.data;
                final StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("isScreenOn : ");
                stringBuilder.append(this.delay);
                stringBuilder.append(", publish to ");
                stringBuilder.append(entry.code);
                stringBuilder.append(", ");
                stringBuilder.append(((ScanResult) this.value).getScanRecord());
                return stringBuilder.toString();
            }
        }
    }
}
