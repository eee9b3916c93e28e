/*
 * Keeps the alarm-driven registry of BA advertise entries. Each put registers the entry and then
 * starts a new advertiser for it; if start fails, the entry is removed again. Removal and deadline
 * expiry both stop the entry's advertiser and clear its session. Work for dead entries is posted
 * to the main looper.
 */
package app.ble.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import alarm.AlarmCallback;
import alarm.CallbackEntry;
import alarm.DataBundle;
import app.ble.advertise.LegacyAdvertiser;
import app.ble3.BleAdvertiseData;
import app.ble3.BleAdvertiseSettings;
import app.bluetooth.subscriber.AdvertisingSetListener;
import app.callback.CallbackTask;
import advertise.BleAdvertiser;
import logging.Logger;

public final class BaAdvertiseManager extends AlarmCallback {
    public BaAdvertiseManager(Context context, String str) {
        super(context, str);
    }

    @Override // alarm.AlarmCallback
    public final void onEntryDied(int i, CallbackEntry callbackEntry) {
        new Handler(Looper.getMainLooper()).post(new CallbackTask(this, i, (BaAdvertiseEntry) callbackEntry, 8));
    }

    @Override // alarm.AlarmCallback
    public final boolean register(CallbackEntry callbackEntry) {
        return putEntry((BaAdvertiseEntry) callbackEntry);
    }

    @Override // alarm.AlarmCallback
    public final boolean unregister(CallbackEntry callbackEntry) {
        return removeEntry((BaAdvertiseEntry) callbackEntry);
    }

    @Override // alarm.AlarmCallback
    public final void setNextTime(long now) {
        Logger.debug("BAAdvCallbackManager", "onCallbackTimeout", "");
        // Entries with a nonzero deadline before now are stopped; a deadline of 0 never expires.
        // Unlike the advertise manager, no status is sent to the callback here.
        int i = 0;
        while (true) {
            DataBundle dataBundle = (DataBundle) this.store;
            if (i < dataBundle.entries.size()) {
                BaAdvertiseEntry baAdvertiseEntry = (BaAdvertiseEntry) getEntryAt(i);
                if (baAdvertiseEntry != null && baAdvertiseEntry.deadline != 0) {
                    if (baAdvertiseEntry.deadline < now) {
                        BleAdvertiser bleAdvertiser = baAdvertiseEntry.session;
                        if (bleAdvertiser != null) {
                            bleAdvertiser.stopAdvertising();
                            baAdvertiseEntry.session = null;
                        }
                        stopInternal(baAdvertiseEntry);
                        // Stepping back checks this index again in case stopInternal removed the
                        // entry and shifted the next one down.
                        i--;
                    }
                }
                i++;
            } else {
                // The alarm is refreshed once, after all entries are checked.
                refreshAlarm();
                return;
            }
        }
    }

    /**
     * Rejects duplicates found by find. It registers the entry before starting, so the advertiser
     * name can use the new size.
     */
    public final boolean putEntry(BaAdvertiseEntry baAdvertiseEntry) {
        CallbackEntry existing = find(baAdvertiseEntry);
        int code = baAdvertiseEntry.code;
        if (existing != null) {
            Logger.warn("BAAdvCallbackManager", "put", "Already exist callback " + code);
            return false;
        }
        super.register(baAdvertiseEntry);
        // The name is built from the code and the registry size after registration. For example,
        // code 5 added to an empty registry would give "BA(5) #1" if registering adds one entry.
        LegacyAdvertiser advertiser = new LegacyAdvertiser("BA(" + code + ") #" + size());
        baAdvertiseEntry.session = advertiser;
        AdvertisingSetListener advertisingSetListener = baAdvertiseEntry.callbackHelper;
        BleAdvertiseSettings bleAdvertiseSettings = baAdvertiseEntry.settings;
        BleAdvertiseData bleAdvertiseData = baAdvertiseEntry.advertiseData;
        BleAdvertiseData bleAdvertiseData2 = baAdvertiseEntry.scanResponseData;
        // With scan-response data, the third settings argument is true and the response data is
        // built too. Without it, the connectable setting is passed for both flags and the response
        // is null.
        boolean startAdvertising = bleAdvertiseData2 == null ? advertiser.startAdvertising(advertiser.buildAdvertisingParams(bleAdvertiseSettings, bleAdvertiseSettings.connectable, bleAdvertiseSettings.connectable), bleAdvertiseData.buildAdvertiseData(), null, advertisingSetListener) : advertiser.startAdvertising(advertiser.buildAdvertisingParams(bleAdvertiseSettings, bleAdvertiseSettings.connectable, true), bleAdvertiseData.buildAdvertiseData(), bleAdvertiseData2.buildAdvertiseData(), advertisingSetListener);
        if (startAdvertising) {
            return true;
        }
        // A failed start removes the entry again, which stops the advertiser and unregisters it,
        // so nothing half-registered is left behind.
        removeEntry(baAdvertiseEntry);
        return false;
    }

    /**
     * Cleans up the stored match that find returns, not the argument. Stopping comes before
     * unregistering.
     */
    public final boolean removeEntry(BaAdvertiseEntry baAdvertiseEntry) {
        BaAdvertiseEntry baAdvertiseEntry2 = (BaAdvertiseEntry) find(baAdvertiseEntry);
        if (baAdvertiseEntry2 == null) {
            Logger.warn("BAAdvCallbackManager", "remove", "No matching callback " + baAdvertiseEntry.code);
            return false;
        }
        // The session may already be null if the entry timed out, so stopping is skipped then.
        BleAdvertiser bleAdvertiser = baAdvertiseEntry2.session;
        if (bleAdvertiser != null) {
            bleAdvertiser.stopAdvertising();
            baAdvertiseEntry2.session = null;
        }
        super.unregister(baAdvertiseEntry2);
        return true;
    }
}
