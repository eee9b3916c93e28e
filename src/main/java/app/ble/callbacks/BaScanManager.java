/*
 * Keeps the alarm-driven registry of BA scan entries, each with its own BleScanner. Put registers
 * the entry, gives it a scanner and starts the scan; if the start fails, the entry is removed
 * again. Removal and deadline expiry both stop the scanner, detach its callback and drop it. On
 * expiry, the callback also gets a scan failure with code 1001.
 */
package app.ble.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import alarm.CallbackEntry;
import alarm.DataBundle;
import app.bluetooth.subscriber.ScanResultCallback;
import app.callback.CallbackTask;
import ble.BleScanner;
import logging.Logger;

public final class BaScanManager extends ScanCallbackManager {
    public BaScanManager(Context context, String str) {
        super(context, str);
    }

    @Override // alarm.AlarmCallback
    public final void onEntryDied(int i, CallbackEntry callbackEntry) {
        new Handler(Looper.getMainLooper()).post(new CallbackTask(this, i, (BaScanEntry) callbackEntry, 9));
    }

    @Override // alarm.AlarmCallback
    public final boolean register(CallbackEntry callbackEntry) {
        return putEntry((BaScanEntry) callbackEntry);
    }

    @Override // alarm.AlarmCallback
    public final boolean unregister(CallbackEntry callbackEntry) {
        return removeEntry((BaScanEntry) callbackEntry);
    }

    @Override // alarm.AlarmCallback
    public final void setNextTime(long now) {
        Logger.debug(this.tag, "onCallbackTimeout", "");
        int i = 0;
        while (true) {
            DataBundle dataBundle = (DataBundle) this.store;
            if (i < dataBundle.entries.size()) {
                BaScanEntry baScanEntry = (BaScanEntry) getEntryAt(i);
                // Only entries with a nonzero deadline before now expire; a deadline of 0 never
                // times out.
                if (baScanEntry != null && baScanEntry.deadline != 0) {
                    if (baScanEntry.deadline < now) {
                        BleScanner bleScanner = baScanEntry.scanner;
                        if (bleScanner != null) {
                            bleScanner.stopScan2();
                        }
                        // After stopping, the scanner's callback is cleared and the scanner is
                        // dropped, so results that still arrive no longer reach the entry.
                        BleScanner bleScanner2 = baScanEntry.scanner;
                        if (bleScanner2 != null) {
                            bleScanner2.callback = null;
                            baScanEntry.scanner = null;
                        }
                        stopInternal(baScanEntry);
                        // The remote callback is told through onScanFailed with code 1001 after
                        // the entry is stopped.
                        baScanEntry.notifyScanFailed(1001);
                        // Stepping back checks this index again in case stopInternal shifted the
                        // next entry into it.
                        i--;
                    }
                }
                i++;
            } else {
                refreshAlarm();
                return;
            }
        }
    }

    @Override
    public final void updateFilters() {
    }

    /**
     * Rejects a code that find already matches, and registers before creating the scanner so the
     * scanner name can use the new size.
     */
    public final boolean putEntry(BaScanEntry baScanEntry) {
        int i = baScanEntry.code;
        if (find(baScanEntry) != null) {
            Logger.warn(this.tag, "put", "Already exist callback " + i);
            return false;
        }
        super.register(baScanEntry);
        // The result callback is bound to this entry. The name is built from the code and the size
        // after registration, for example "BA(37) #2".
        baScanEntry.scanner = new BleScanner("BA(" + i + ") #" + size(), new ScanResultCallback(1, baScanEntry));
        // The inherited ignoreFilters value is passed as the screen-on argument, which picks the
        // filter list and timing policy.
        if (baScanEntry.startScan(this.ignoreFilters)) {
            return true;
        }
        // A failed start unregisters the entry again and returns false.
        removeEntry(baScanEntry);
        return false;
    }

    /**
     * Acts on the stored match that find returns. It stops any scanner before unregistering, and a
     * scanner that is already null is skipped.
     */
    public final boolean removeEntry(BaScanEntry baScanEntry) {
        int i = baScanEntry.code;
        BaScanEntry baScanEntry2 = (BaScanEntry) find(baScanEntry);
        if (baScanEntry2 == null) {
            Logger.warn(this.tag, "remove", "No matching callback " + i);
            return false;
        }
        BleScanner bleScanner = baScanEntry2.scanner;
        if (bleScanner != null) {
            bleScanner.stopScan2();
        }
        BleScanner bleScanner2 = baScanEntry2.scanner;
        if (bleScanner2 != null) {
            bleScanner2.callback = null;
            baScanEntry2.scanner = null;
        }
        super.unregister(baScanEntry2);
        return true;
    }
}
