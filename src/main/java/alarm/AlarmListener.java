/*
 * Routes a platform alarm to one of three owners chosen by mode. Mode 0 casts the target to
 * CallbackTimer, mode 1 to HandoverMachine, and any other value to CasterBleBehavior, so the
 * target given to the constructor has to match its mode or onAlarm throws ClassCastException.
 */
package alarm;

import app.bluetooth.subscriber.CasterBleBehavior;
import app.handover.HandoverMachine;
import logging.Logger;
import mcf.HandoverResultHandler;

import android.app.AlarmManager;
import android.os.SystemClock;

public final class AlarmListener implements AlarmManager.OnAlarmListener {
    public final int mode;
    public final Object target;

    public AlarmListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onAlarm() {
        switch (this.mode) {
            case 0:
                CallbackTimer callbackTimer = (CallbackTimer) this.target;
                // Cleared first so that a later setTimeout sees no pending alarm and does not try
                // to cancel this one.
                callbackTimer.alarmScheduled = false;
                Logger.info("CallbackTimer","setTimeout", "onAlarm");
                // The extra 500 ms matches setTimeout's slack, so any deadline within half a
                // second of now also fires in this pass.
                callbackTimer.dispatchTimeouts(SystemClock.elapsedRealtime() + 500L);
                return;

            case 1:
                HandoverMachine handoverMachine = (HandoverMachine) this.target;
                handoverMachine.stopHandover();
                // With no handover device set, the handover is still stopped, but nothing is
                // disconnected and no result is reported.
                if (handoverMachine.handoverDevice != null) {
                    handoverMachine.disconnectDevice(handoverMachine.handoverDevice);

                    Logger.info("ServiceHandoverMachine", "StartHanoverTimeoutAlarm", "");

                    ((HandoverResultHandler) handoverMachine.config.behavior).onHandoverResult(
                            handoverMachine.handoverDevice, 5);
                }

                return;

            default:
                CasterBleBehavior casterBleBehavior = (CasterBleBehavior) this.target;
                Logger.info(casterBleBehavior.tag,"setHandoverTimeout", "Timeout! disconnect gatt");
                casterBleBehavior.stopHandover(false);
                return;
        }
    }
}
