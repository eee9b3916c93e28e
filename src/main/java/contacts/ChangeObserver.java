/*
 * Content observer that debounces change notifications on the main thread. Each change cancels any
 * pending run of the stored action and schedules it again one second later, so a burst of changes
 * leads to a single run.
 */
package contacts;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

public final class ChangeObserver extends ContentObserver {
    public static final int DEFAULT_FLAG = 0;
    public Runnable action;
    public Handler handler;

    public ChangeObserver(final Runnable action) {
        // Both the superclass handler and the debounce handler use the main looper, so the action
        // runs on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.handler = new Handler(Looper.getMainLooper());
        this.action = action;
    }

    // changes are debounced: the action runs one second after the last change
    @Override
    public final void onChange(final boolean b) {
        super.onChange(b);
        final Handler handler = this.handler;
        // The handler and action fields are public and mutable; if either is null, a change does
        // nothing beyond the superclass call.
        if (handler != null) {
            final Runnable action = this.action;
            if (action != null) {
                handler.removeCallbacks(action);
                this.handler.postDelayed(this.action, 1000L);
            }
        }
    }
}
