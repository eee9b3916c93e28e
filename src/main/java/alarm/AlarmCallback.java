/*
 * Ties a collection of callback entries to a shared alarm timer. The first registration creates a
 * TimedCallback in TimerHolder.INSTANCE, keyed by this object's hashCode. After each register,
 * unregister or refreshAlarm, the earliest non-zero TimedEntry deadline is recomputed and passed
 * to setTimeout. Once the collection is empty, the timer entry is removed, so the next
 * registration creates a new one. Subclasses supply setNextTime.
 */
package alarm;

import android.app.AlarmManager;
import android.content.Context;

import app.ble.EventDispatcher;
import logging.Logger;

public abstract class AlarmCallback extends ConnectionController {
    public final Context context;

    public AlarmCallback(final Context context, final String string) {
        super(string);
        this.context = context;
    }

    @Override
    public final void clear() {
        // The timer entry is keyed by hashCode, so it is removed with the same key that register
        // used to create it.
        TimerHolder.INSTANCE.removeCallback(this.hashCode());
        super.clear();
    }

    @Override
    public boolean register(final CallbackEntry entry) {
        // Only an empty collection lacks a timer entry, so this check has to run before
        // super.register adds the entry.
        if (this.isEmpty()) {
            final CallbackTimer timer = TimerHolder.INSTANCE;
            final int hashCode = this.hashCode();
            final EventDispatcher dispatcher = new EventDispatcher(4, this);
            // the alarm service is looked up on first registration
            if (timer.alarmManager == null) {
                // The AlarmManager is stored on the shared timer, so it is looked up only while
                // that field is still null.
                timer.alarmManager = (AlarmManager) this.context.getSystemService("alarm");
            }
            timer.callbacks.put(hashCode, new TimedCallback(dispatcher));
            Logger.debugLazy("CallbackTimer", "registerCallbackManager", new SizeSupplier(timer, 1));
        }
        super.register(entry);
        // The deadline is recomputed after the add, so an earlier deadline moves the alarm
        // forward: with deadlines 500 and 300 present, 300 is used.
        TimerHolder.INSTANCE.setTimeout(this.hashCode(), this.findEarliestTime());
        return true;
    }

    @Override
    public boolean unregister(final CallbackEntry entry) {
        super.unregister(entry);
        final CallbackTimer timer = TimerHolder.INSTANCE;
        // The timeout is reset before the empty check; with no timed entries left,
        // findEarliestTime returns 0.
        timer.setTimeout(this.hashCode(), this.findEarliestTime());
        if (this.isEmpty()) {
            timer.removeCallback(this.hashCode());
        }
        return true;
    }

    // earliest non-zero deadline of the timed entries, 0 when there is none
    public final long findEarliestTime() {
        long n = 0L;
        // Entries that are not TimedEntry, or whose deadline is 0, are skipped: deadlines 0, 700
        // and 400 yield 400.
        for (int i = 0; i < ((DataBundle)this.store).entries.size(); ++i) {
            final CallbackEntry entryAt = this.getEntryAt(i);
            if (entryAt instanceof TimedEntry) {
                final long n2 = ((TimedEntry)entryAt).deadline;
                if (n2 != 0L && (n == 0L || n2 < n)) {
                    n = n2;
                }
            }
        }
        return n;
    }

    public abstract void setNextTime(final long time);

    /**
     * This goes straight to the base unregister, so the timeout is not recomputed; refreshAlarm
     * does that step on its own.
     */
    public final void stopInternal(final TimedEntry entry) {
        super.unregister(entry);
    }

    public final void refreshAlarm() {
        final CallbackTimer timer = TimerHolder.INSTANCE;
        timer.setTimeout(this.hashCode(), this.findEarliestTime());
        if (this.isEmpty()) {
            timer.removeCallback(this.hashCode());
        }
    }
}
