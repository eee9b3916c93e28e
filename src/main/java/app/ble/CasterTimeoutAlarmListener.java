/*
 * Handles the caster's response-advertising alarm, with two behaviours chosen by kind. Kind 0
 * clears the combined response flags, stops the caster behaviour and cancels the response alarm if
 * one is set. Any other kind clears the response flags and then checks whether any combined flag
 * bits remain. If bits remain, it reschedules the alarm; if none remain, it requests an
 * advertising update so that advertising stops.
 */
package app.ble;

import android.app.AlarmManager;

import app.ble.callbacks.AdvertiseCallbackManager;
import app.ble.callbacks.AdvertiseEntry;
import logging.Logger;

public final class CasterTimeoutAlarmListener implements AlarmManager.OnAlarmListener {
    public final int kind;
    public final CasterManager caster;

    public CasterTimeoutAlarmListener(CasterManager caster, int kind) {
        this.kind = kind;
        this.caster = caster;
    }

    @Override
    public final void onAlarm() {
        CasterManager casterManager = this.caster;
        switch (this.kind) {
            case 0:
                Logger.debug("CasterManager", "stopBleAction", "");
                AdvertiseCallbackManager stopAdvertiser = casterManager.rspAdvertiser;
                stopAdvertiser.combinedRspFlags = 0;
                for (int j = 0; j < stopAdvertiser.size(); j++) {
                    AdvertiseEntry advertiseEntry = (AdvertiseEntry) stopAdvertiser.getEntryAt(j);
                }
                casterManager.casterBehavior.stop();
                // rspAlarm may be null when no response alarm was ever scheduled, and in that case
                // there is nothing to cancel.
                CasterTimeoutAlarmListener alarm = casterManager.rspAlarm;
                if (alarm != null) {
                    casterManager.alarmManager.cancel(alarm);
                    return;
                }
                return;
            default:
                AdvertiseCallbackManager advertiseCallbackManager = casterManager.rspAdvertiser;
                advertiseCallbackManager.combinedRspFlags = 0;
                for (int i1 = 0; i1 < advertiseCallbackManager.size(); i1++) {
                    AdvertiseEntry advertiseEntry1 = (AdvertiseEntry) advertiseCallbackManager.getEntryAt(i1);
                }
                int flags = advertiseCallbackManager.combinedFlags;
                // Any bit still set means other services still depend on the advertiser. For
                // example, combinedFlags 0x4 gives 0x4, which extends the timeout instead of
                // stopping advertising.
                int combined = advertiseCallbackManager.combinedRspFlags | flags;
                if (combined != 0) {
                    Logger.debug("CasterManager", "startRspAdvertising", "Extend timeout not to stop advertiser for other services 0x" + Integer.toHexString(combined));
                    casterManager.scheduleRspAlarm();
                    return;
                }
                Logger.info("CasterManager", "startRspAdvertising", "TIMEOUT. stopping advertiser");
                casterManager.requestAdvertisingUpdate();
                return;
        }
    }
}
