package logging;

import app.request.LogEntry;

import java.util.LinkedList;

/**
 * Writes one line straight into a log history (such as Logger.logSink), whatever the log level.
 */
public final class BundleParcelHelper {

    private BundleParcelHelper() {
    }

    public static void logTo(Object sink, String tag, String method, String msg) {
        Logger.info(tag, method, msg);
        LogEntry history = (LogEntry) sink;
        if (history == Logger.logHistory) {
            // Logger.info has already recorded the line in its own history.
            return;
        }
        synchronized (history) {
            LinkedList<String> lines = (LinkedList<String>) history.payload;
            lines.add(LogEntry.currentTimestamp() + " " + tag + " " + method + " : " + msg);
            while (lines.size() > history.code) {
                lines.removeFirst();
            }
        }
    }
}
