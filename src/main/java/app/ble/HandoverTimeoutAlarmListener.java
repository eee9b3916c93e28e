/*
 * Runs when a handover does not finish in time. For the captured device state it disconnects if
 * connected, stops the handover and reports result code 5 to the caster's listener. With a null
 * state it only logs.
 */
package app.ble;

import android.app.AlarmManager;

import logging.Logger;
import ble.device.BleDeviceState;

public final class HandoverTimeoutAlarmListener implements AlarmManager.OnAlarmListener {
    public final CasterManager caster;
    public final BleDeviceState session;

    public HandoverTimeoutAlarmListener(CasterManager casterManager, BleDeviceState bleDeviceState) {
        this.caster = casterManager;
        this.session = bleDeviceState;
    }

    @Override
    public final void onAlarm() {
        CasterManager casterManager = this.caster;
        Logger.debug("CasterManager", "startHandover", "onAlarm handoverStopAlarmListener : handover fail.");
        BleDeviceState bleDeviceState = this.session;
        if (bleDeviceState != null) {
            // A connectionType of 0 counts as not connected, so no disconnect is attempted for it.
            if (bleDeviceState.connectionType != 0) {
                casterManager.disconnectDevice(bleDeviceState);
            }
            casterManager.stopHandover(bleDeviceState);
            // The failure is reported after stopHandover, so the listener sees the handover
            // already torn down.
            casterManager.listener.onHandoverResult(bleDeviceState, 5);
        }
    }
}
