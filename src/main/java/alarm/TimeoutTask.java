/*
 * Runs on the main looper after setTimeout's 500 ms delay. It arms the shared AlarmManager alarm
 * for alarmTime, replacing one already set, then marks the timer as having an alarm pending.
 */
package alarm;

import android.app.AlarmManager;

public final class TimeoutTask implements Runnable {
    public final CallbackTimer timer;
    public final long alarmTime;
    public final long startTime;

    public TimeoutTask(CallbackTimer timer, long alarmTime, long startTime) {
        this.timer = timer;
        this.alarmTime = alarmTime;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        AlarmManager alarmManager;
        if(this.timer.alarmScheduled) {
            alarmManager = this.timer.alarmManager;
            AlarmListener alarmListener = this.timer.alarmListener;
            alarmManager.cancel(alarmListener);
        }
        // A deadline more than 300000 ms from when it was set gets a wakeup alarm, exact if the
        // app may schedule exact alarms and inexact otherwise. Nearer deadlines use an inexact
        // alarm that does not wake the device.
        if(this.alarmTime - this.startTime > 300000L) {
            if(this.timer.alarmManager.canScheduleExactAlarms()) {
                alarmManager = this.timer.alarmManager;
                AlarmListener alarmListener2 = this.timer.alarmListener;
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.alarmTime, "MCF_CALLBACK_TIMEOUT", alarmListener2, null);
            } else {
                alarmManager = this.timer.alarmManager;
                AlarmListener alarmListener3 = this.timer.alarmListener;
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, this.alarmTime, "MCF_CALLBACK_TIMEOUT", alarmListener3, null);
            }
        }
        else {
            alarmManager = this.timer.alarmManager;
            AlarmListener alarmListener4 = this.timer.alarmListener;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, this.alarmTime, "MCF_CALLBACK_TIMEOUT", alarmListener4, null);
        }
        // The flag lets setTimeout's dispatch branch cancel this alarm later.
        this.timer.alarmScheduled = true;
    }
}
