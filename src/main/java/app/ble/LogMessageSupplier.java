/*
 * Builds log text lazily for Logger.logLazy: type 0 gives a masked disconnect message, type 1 an
 * eldest-key removal notice, and any other type a generic event line.
 */
package app.ble;

import java.util.function.Supplier;

import logging.Logger;

public final class LogMessageSupplier implements Supplier {
    public final int type;
    public final String value;

    public LogMessageSupplier(int type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final Object get() {
        switch (type) {
            case 0:
                return "disconnect " + Logger.mask(value);
            case 1:
                return "The eldest key will be removed : " + value;
            default:
                return "event : " + value;
        }
    }
}
