/*
 * Keeps timed callbacks per session in a sparse array and decides on each setTimeout whether the
 * earliest deadline is close enough to dispatch now or needs an alarm. Far deadlines are armed by
 * a TimeoutTask posted on the main looper, and that alarm's AlarmListener calls dispatchTimeouts
 * back on this timer. alarmScheduled and scheduledTime track the pending alarm, and alarmManager
 * must be assigned before setTimeout does anything.
 */
package alarm;

import android.app.AlarmManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

import logging.Logger;

public final class CallbackTimer {

    public final SparseArray callbacks;
    public AlarmManager alarmManager;
    public final Handler handler;
    public final AlarmListener alarmListener;
    public long scheduledTime;
    public boolean alarmScheduled;

    public CallbackTimer() {
        callbacks = new SparseArray();
        handler = new Handler(Looper.getMainLooper());
        alarmListener = new AlarmListener(0, this);
    }


    public final void dispatchTimeouts(long elapsedMillis) {
        int i = 0;
        while (i < callbacks.size()) {
            /*Fire every callback whose deadline has passed*/
            TimedCallback toCall =(TimedCallback) callbacks.valueAt(i);
            // A deadline of 0 means unset and is never fired. This loop leaves each fired
            // callback's deadline as it is.
            if (toCall.deadline != 0L && toCall.deadline <= elapsedMillis) {
                toCall.listener.accept(elapsedMillis);
            }
            i++;
        }
    }

    public final void setTimeout(int sessionId, long deadline) {
        long min;
        TimedCallback callback = ((TimedCallback)callbacks.get(sessionId));
        if(callback == null){
            Logger.warn("CallbackTimer", "setTimeout", "callback is null");
            return;
        }
        if(alarmManager == null){
            Logger.warn("CallbackTimer", "setTimeout", "AlarmManager is null");
            return;
        }
        callback.deadline = deadline;

        min = 0;
        // Finds the earliest nonzero deadline across all sessions. min stays 0 when none is set,
        // and 0 takes the dispatch branch below.
        for (int i = 0; i < callbacks.size(); i++) {
            TimedCallback toMin = (TimedCallback) callbacks.valueAt(i);
            if (toMin.deadline != 0 && (min == 0 || toMin.deadline < min)) {
                min = toMin.deadline;
            }
        }

        long now = SystemClock.elapsedRealtime();
        TimerLogText timerLogText = new TimerLogText(deadline,min,now);
        Logger.debug("CallbackTimer","setTimeout", timerLogText);
        /*If the earliest deadline is more than 500 ms away, schedule an alarm; otherwise dispatch now*/
        if(min > now + 500L) {
            /*If the alarm is already set...*/
            if(scheduledTime == min) {
                Logger.trace("CallbackTimer","setTimeout", "alarmTime == minTime");
            }
            else {

                long delayMillis = min - now;
                Logger.info("CallbackTimer","setTimeout", "alarm set : " + delayMillis);
                scheduledTime = min;
                // Dropping pending posts leaves only this task, so the newest minimum wins. The
                // task arms the alarm after 500 ms, not after delayMillis.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new TimeoutTask(this, min, now), 500L);
            }
        }
        else {
            /*If the other alarm is scheduled, cancel it*/
            if(alarmScheduled) {
                Logger.info("CallbackTimer","setTimeout",  "cancel alarm");
                alarmManager.cancel(alarmListener);
                alarmScheduled = false;
                scheduledTime = 0L;
            }

            dispatchTimeouts(now + 500L);

        }
    }

    public final void removeCallback(int callbackId){
        callbacks.remove(callbackId);
        Logger.debug("CallbackTimer","unregisterCallbackManager", new SizeSupplier(this,0));
    }

}
