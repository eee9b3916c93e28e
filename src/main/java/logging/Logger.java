/*
 * Every level method ends up in write(), which filters, formats and prints one line. From info up,
 * write() also appends the line to the bounded history, which BundleParcelHelper.logTo shares
 * under the same lock. A message may be a plain object, a byte array shown as hex, or a supplier
 * that is called only after the level check. The mask helpers format a value the same way and hide
 * its second half unless the build is debuggable.
 */
package logging;

import android.util.Log;

import app.request.LogEntry;

import java.util.LinkedList;
import java.util.function.Supplier;

/**
 * The service's one logger. Every line goes to android.util.Log under tagPrefix + tag and, from
 * info up, into the log history that dump() prints. Debug and verbose lines, and lazy messages,
 * are written only while logEnabled is set. The many method names are the ones the callers use;
 * each maps onto one of the five levels.
 */
public final class Logger {
    /**
     * Prepended to the tag given to android.util.Log. History lines carry the bare tag.
     */
    public static String tagPrefix = "";
    public static Logger instance;
    public static String versionName = "";
    /** Debug build: set for a debuggable build; the system property may still turn logs on. */
    public static boolean debuggable = false;
    /** Debug and verbose output, set by DalleFen from persist.log.semlevel. */
    public static boolean logEnabled = true;
    /**
     * Its payload is used as the list of lines and its code as the largest number of lines kept.
     * Both write() and logTo lock on this object before they touch the list.
     */
    public static final LogEntry logHistory = new LogEntry();
    /** The sink that BundleParcelHelper.logTo writes through: this logger's history. */
    public static final Object logSink = logHistory;
    /** Where callers mark a field whose value was withheld from the log; nothing keeps the marks. */
    public static final SensitiveFields sensitiveFields = new SensitiveFields();

    public static final class SensitiveFields {
        public void mark(String name) {
        }
    }

    /**
     * A Supplier is called only here, so a lazy message costs nothing when write() has already
     * returned for a filtered level. A byte array becomes uppercase hex, and anything else goes
     * through String.valueOf, so null prints as "null".
     */
    private static String text(Object msg) {
        if (msg instanceof Supplier) {
            msg = ((Supplier<?>) msg).get();
        }
        if (msg instanceof byte[]) {
            return hex(msg);
        }
        return String.valueOf(msg);
    }

    private static void write(int priority, String tag, String method, Object msg, Throwable t) {
        // In android.util.Log, verbose and debug rank below INFO, so only they are dropped while
        // logEnabled is off. Info, warn and error lines always pass.
        if (priority < Log.INFO && !logEnabled) {
            return;
        }
        // The logcat line and the history line share this "method : message" text.
        String line = method + " : " + text(msg);
        // With a throwable, its stack trace follows the message on new lines in logcat. The
        // history keeps only the message line.
        Log.println(priority, tagPrefix + tag, t == null ? line : line + '\n' + Log.getStackTraceString(t));
        if (priority >= Log.INFO) {
            LogEntry history = logHistory;
            synchronized (history) {
                // Each new line gets a timestamp, then the oldest lines are dropped until the list
                // fits. For example, with a cap of 3 and three lines stored, a fourth line removes
                // the first.
                LinkedList<String> lines = (LinkedList<String>) history.payload;
                lines.add(LogEntry.currentTimestamp() + " " + tag + " " + line);
                while (lines.size() > history.code) {
                    lines.removeFirst();
                }
            }
        }
    }

    // Verbose
    public static void verbose(String tag, String method, Object msg) { write(Log.VERBOSE, tag, method, msg, null); }
    public static void v(String tag, String method, Object msg) { verbose(tag, method, msg); }
    public static void t(String tag, String method, Object msg) { verbose(tag, method, msg); }
    public static void trace(String tag, String method, Object msg) { verbose(tag, method, msg); }
    /**
     * Takes a Supplier so a lazy message is built only while verbose output is on.
     */
    public static void trace(String tag, String method, Supplier<?> msg) { verbose(tag, method, msg); }
    public static void verboseLazy(String tag, String method, Object msg) { verbose(tag, method, msg); }

    // Debug
    public static void debug(String tag, String method, Object msg) { write(Log.DEBUG, tag, method, msg, null); }
    /**
     * The cast selects the Object overload. Without it the call would resolve to this same method
     * and recurse forever.
     */
    public static void debug(String tag, String method, Supplier<?> msg) { debug(tag, method, (Object) msg); }
    public static void d(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void c(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void log(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void lazy(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void logLazy(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void logLazily(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void logDebug(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void debugLazy(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void debugSupplied(String tag, String method, Object msg) { debug(tag, method, msg); }
    public static void logSupplied(String tag, String method, Object msg) { debug(tag, method, msg); }

    // Info
    public static void info(String tag, String method, Object msg) { write(Log.INFO, tag, method, msg, null); }
    public static void i(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void logInfo(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void logMessage(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void infoAlways(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void infoSensitive(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void infoEvent(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void event(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void state(String tag, String method, Object msg) { info(tag, method, msg); }
    public static void notice(String tag, String method, Object msg) { info(tag, method, msg); }

    // Warn
    public static void warn(String tag, String method, Object msg) { write(Log.WARN, tag, method, msg, null); }
    public static void warn(String tag, String method, Object msg, Throwable t) { write(Log.WARN, tag, method, msg, t); }
    public static void w(String tag, String method, Object msg) { warn(tag, method, msg); }
    public static void warning(String tag, String method, Object msg) { warn(tag, method, msg); }
    public static void logWarn(String tag, String method, Object msg) { warn(tag, method, msg); }
    public static void warnAlways(String tag, String method, Object msg) { warn(tag, method, msg); }

    // Error
    public static void error(String tag, String method, Object msg) { write(Log.ERROR, tag, method, msg, null); }
    public static void error(String tag, String method, Object msg, Throwable t) { write(Log.ERROR, tag, method, msg, t); }
    public static void e(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void logError(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void fail(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void failure(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void fault(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void critical(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void severe(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void errorAlways(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void errorEvent(String tag, String method, Object msg) { error(tag, method, msg); }
    /**
     * Logs an empty message, so the line reads "method : " followed by the stack trace.
     */
    public static void logException(String tag, String method, Throwable t) { write(Log.ERROR, tag, method, "", t); }
    public static void logException(String tag, String method, Object msg, Throwable t) { write(Log.ERROR, tag, method, msg, t); }
    public static void errorWithException(String tag, String method, Object msg, Throwable t) { write(Log.ERROR, tag, method, msg, t); }
    public static void errorWithThrowable(String tag, String method, Object msg, Throwable t) { write(Log.ERROR, tag, method, msg, t); }
    /**
     * Uses the fixed tag "Exception" and an empty method name, which gives the line " : msg".
     */
    public static void exception(String msg, Throwable t) { write(Log.ERROR, "Exception", "", msg, t); }
    public static void exception(String tag, String method, Object msg) { error(tag, method, msg); }
    public static void exception(String tag, String method, Object msg, Throwable t) { write(Log.ERROR, tag, method, msg, t); }

    // Formatting: values shown whole only in a debuggable build, masked otherwise.
    public static String hex(Object value) {
        // Anything but a byte array is printed as it is. For example, an array holding 0x0A and
        // 0xFF gives "0AFF".
        if (!(value instanceof byte[])) {
            return String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : (byte[]) value) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String mask(Object value) {
        if (value == null) {
            return "null";
        }
        // Formatting goes through text() first, so a supplier is called and a byte array turned
        // into hex before masking.
        String s = text(value);
        // Strings of one or two characters are shown whole, and so is every value in a debuggable
        // build.
        if (debuggable || s.length() <= 2) {
            return s;
        }
        // Example: "AA:BB:CC:DD:EE:FF" has 17 characters, so the first 8 stay and the rest keeps
        // only its colons, giving "AA:BB:CC:**:**:**". For an odd length, integer division makes
        // the hidden part the longer one.
        int shown = s.length() / 2;
        StringBuilder sb = new StringBuilder(s.substring(0, shown));
        for (int i = shown; i < s.length(); i++) {
            sb.append(s.charAt(i) == ':' ? ':' : '*');
        }
        return sb.toString();
    }

    /**
     * Every helper down to formatHexBlock applies this same mask rule, whatever kind of value its
     * name suggests.
     */
    public static String maskAddress(Object value) { return mask(value); }
    public static String maskMac(Object value) { return mask(value); }
    public static String maskIp(Object value) { return mask(value); }
    public static String maskName(Object value) { return mask(value); }
    public static String maskNonce(Object value) { return mask(value); }
    public static String maskKey(Object value) { return mask(value); }
    public static String maskHash(Object value) { return mask(value); }
    public static String maskValue(Object value) { return mask(value); }
    public static String maskContact(Object value) { return mask(value); }
    public static String maskJson(Object value) { return mask(value); }
    public static String sanitize(Object value) { return mask(value); }
    public static String describe(Object value) { return mask(value); }
    public static String displayAddress(Object value) { return mask(value); }
    public static String displayJson(Object value) { return mask(value); }
    public static String formatValue(Object value) { return mask(value); }
    public static String formatAddress(Object value) { return mask(value); }
    public static String formatName(Object value) { return mask(value); }
    public static String formatNonce(Object value) { return mask(value); }
    public static String formatKey(Object value) { return mask(value); }
    public static String formatJson(Object value) { return mask(value); }
    public static String formatHexLine(Object value) { return mask(value); }
    public static String formatHexBlock(Object value) { return mask(value); }
    /**
     * These two format without masking, even in a release build.
     */
    public static String formatList(Object value) { return text(value); }
    public static String toLogString(Object value) { return text(value); }
}
