/*
 * Alarm callback for the one-minute GATT timeout: it clears SubscriberManager.alarmScheduled so a
 * later packet can re-arm the alarm, then drops keep requests and disconnects all GATT links.
 */
package app.ble;

import android.app.AlarmManager;

import logging.Logger;

public final class GattTimeoutAlarm implements AlarmManager.OnAlarmListener {
    public final SubscriberManager manager;

    public GattTimeoutAlarm(SubscriberManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAlarm() {
        manager.alarmScheduled = false;
        Logger.debug("SubscriberManager", "onAlarm", "disconnect all gatt because device stay in screen off during 1 min");
        manager.deviceManager.clearKeepRequests();
        manager.deviceManager.disconnectAllGatt();
    }
}
