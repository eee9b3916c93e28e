package alarm;

import java.util.function.Supplier;

/**
 * Log text for CallbackTimer.setTimeout: the deadline just set, the earliest deadline of all
 * callbacks and the time now, all in elapsedRealtime milliseconds.
 */
public final class TimerLogText implements Supplier {
    public final long deadline;
    public final long min;
    public final long now;

    public TimerLogText(long deadline, long min, long now) {
        this.deadline = deadline;
        this.min = min;
        this.now = now;
    }

    @Override
    public final Object get() {
        return "timeout : " + this.deadline + ", min : " + this.min + ", now : " + this.now;
    }
}
