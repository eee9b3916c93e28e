package app.debug;

import logging.Logger;

/** Debug switches of the BLE adapter API classes; their logs go through Logger. */
public final class DebugFlags {
    /** When set, toString() prints the filter and advertise data bytes. */
    public static boolean enabled = Logger.debuggable;
    public static String tagPrefix = Logger.tagPrefix;

    private DebugFlags() {
    }

    public static void log(String tag, String method, String message) {
        Logger.debug(tag, method, message);
    }

    public static void logError(String tag, String method, String message) {
        Logger.error(tag, method, message);
    }
}
