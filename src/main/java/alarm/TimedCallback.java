/*
 * Pairs a dispatcher with a deadline, where 0 means no timeout is set.
 */
package alarm;

import app.ble.EventDispatcher;

public final class TimedCallback {
    public long deadline;
    public final EventDispatcher listener;

    public TimedCallback(EventDispatcher listener) {
        this.listener = listener;
    }
}
