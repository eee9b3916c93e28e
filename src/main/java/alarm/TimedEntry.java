/*
 * A callback entry with an absolute elapsed-realtime deadline; a timeout of 0 leaves the deadline
 * at 0.
 */
package alarm;

import android.os.SystemClock;

public abstract class TimedEntry extends CallbackEntry {
    public long deadline;

    public TimedEntry(int code, int timeoutMillis, Object target) {
        super(code, target);
        if (timeoutMillis != 0) {
            deadline = SystemClock.elapsedRealtime() + (long) timeoutMillis;
        }
    }

}
