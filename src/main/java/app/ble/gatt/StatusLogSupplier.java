/*
 * Lazily formats a status log line for a PayloadHolder; the order of the constructor's arguments
 * picks the form.
 */
package app.ble.gatt;

import app.ble.BleHelpers;
import request.PayloadHolder;
import logging.Logger;

import java.util.function.Supplier;

public final class StatusLogSupplier implements Supplier {
    public final int variant;
    public final int status;
    public final PayloadHolder entry;

    /**
     * The order (status, entry) selects variant 0, the skip message with the status written by
     * BleHelpers.appendHexAndText.
     */
    public StatusLogSupplier(int status, PayloadHolder entry) {
        this.variant = 0;

        this.status = status;
        this.entry = entry;
    }

    /**
     * The order (entry, status) selects variant 1: the masked tag followed by ", status = " and
     * the status in decimal.
     */
    public StatusLogSupplier(PayloadHolder entry, int status) {
        this.variant = 1;

        this.entry = entry;
        this.status = status;
    }

    @Override
    public final Object get() {
        int status = this.status;
        PayloadHolder entry = this.entry;
        switch (variant) {
            case 0:
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("skip : no valid data of (");
                // The status is followed by the closing text, then the masked tag is appended as
                // the address.
                BleHelpers.appendHexAndText(status, stringBuilder, ") yet, keep it. Address = ");
                stringBuilder.append(Logger.maskAddress(entry.tag));
                return stringBuilder.toString();
            default:
                return Logger.maskAddress(entry.tag)
                        + ", status = "
                        + status;
        }
    }
}
