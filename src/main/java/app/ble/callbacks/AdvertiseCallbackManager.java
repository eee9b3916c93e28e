/*
 * Keeps the alarm-driven registry of advertise callbacks, each an AdvertiseEntry keyed by its
 * code. Registration merges the entry's code into a combined bit mask and stores its request bytes
 * and JSON in two per-code bundles through updateData. Removal, explicit or from a timed-out
 * deadline, recomputes the mask from the remaining entries and clears that code's data. An
 * optional listener is told about new or updated entries unless they are quiet. After a timeout
 * pass, the timeout action runs only if at least one entry expired.
 */
package app.ble.callbacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.Optional;

import org.json.JSONObject;

import alarm.AlarmCallback;
import alarm.CallbackEntry;
import alarm.DataBundle;
import app.ble.BleHelpers;
import app.ble.ConnectorIntentHandler;
import app.callback.CallbackTask;
import app.callback.StatusEmitter;
import ble.device.SidDataLogText;
import bitmask.BitUtils;
import logging.Logger;
import dallefen.AdvertiseData2;

public final class AdvertiseCallbackManager extends AlarmCallback {
    /**
     * OR of the codes of registered non-legacy entries: it grows in putCallback and is recomputed
     * in removeCallback.
     */
    public int combinedFlags;
    /**
     * Recomputed in removeCallback from the codes of the remaining legacy entries.
     */
    public int combinedRspFlags;
    /**
     * May be null, in which case registration and removal notify no one.
     */
    public ConnectorIntentHandler listener;
    public final DataBundle advCallbacks;
    public final DataBundle rspCallbacks;
    public final Runnable timeoutAction;
    public final String tag;

    public AdvertiseCallbackManager(Context context, String str, Runnable timeoutAction) {
        super(context, str.concat("Adv"));
        this.tag = BleHelpers.concat3("AdvCallbackManager(", str, ")");
        this.advCallbacks = new DataBundle(2, str);
        this.rspCallbacks = new DataBundle(3, str);
        this.timeoutAction = timeoutAction;
    }

    /**
     * Saves the JSON in the advertise bundle under key i. The raw bytes go to the response bundle:
     * non-null bytes are put under i, replacing any earlier value, and null bytes remove key i.
     */
    public final void updateData(int i, byte[] data, JSONObject json) {
        DataBundle dataBundle = this.advCallbacks;
        dataBundle.update(i, json);
        DataBundle dataBundle2 = this.rspCallbacks;
        SparseArray entries = dataBundle2.entries;
        String tag = dataBundle2.tag;
        if (data != null) {
            Logger.debugLazy(tag, "add", new SidDataLogText(data, i, 2));
            entries.put(i, data);
        } else {
            // Null data for a code that was never stored is a silent no-op, so removing an unknown
            // code logs nothing.
            if (entries.indexOfKey(i) < 0) {
                return;
            }
            Logger.debugLazy(tag, "remove", new ScanLogMessage(i, 14));
            entries.remove(i);
        }
    }

    @Override // alarm.AlarmCallback
    public final void onEntryDied(int i, CallbackEntry callbackEntry) {
        // The dead entry is handled later on the main thread, not on the caller's thread.
        new Handler(Looper.getMainLooper()).post(new CallbackTask(this, i, (AdvertiseEntry) callbackEntry, 7));
    }

    @Override // alarm.AlarmCallback
    public final boolean register(CallbackEntry entry) {
        return putCallback((AdvertiseEntry) entry);
    }

    @Override // alarm.AlarmCallback
    public final boolean unregister(CallbackEntry entry) {
        return removeEntry((AdvertiseEntry) entry);
    }

    /**
     * Runs on alarm. Each entry with a nonzero deadline earlier than now is stopped, removed and
     * told it stopped with code 1001; a deadline of 0 never expires. For example, deadline 5000
     * with now 6000 expires, and deadline 7000 stays.
     */
    @Override // alarm.AlarmCallback
    public final void setNextTime(long now) {
        Logger.debug(this.tag, "onCallbackTimeout", "");
        boolean timedOut = false;
        int i = 0;
        while (true) {
            DataBundle dataBundle = (DataBundle) this.store;
            if (i >= dataBundle.entries.size()) {
                break;
            }
            AdvertiseEntry advertiseEntry = (AdvertiseEntry) getEntryAt(i);
            if (advertiseEntry != null) {
                long deadline = advertiseEntry.deadline;
                if (deadline != 0 && deadline < now) {
                    stopInternal(advertiseEntry);
                    removeCallback(advertiseEntry);
                    advertiseEntry.notifyStopped(1001);
                    // Stepping back makes the loop check this index again, so the next entry is
                    // not skipped if removing this one shifts later entries down.
                    i--;
                    timedOut = true;
                }
            }
            i++;
        }
        // The alarm is refreshed for the entries that are left before the timeout action runs.
        refreshAlarm();
        if (timedOut) {
            this.timeoutAction.run();
        }
    }

    public final void removeCallback(AdvertiseEntry advertiseEntry) {
        int i = advertiseEntry.code;
        // Recomputed from the remaining entries of the same kind: with codes 0x1 and 0x5 registered
        // the mask is 0x5, and removing 0x1 leaves 0x5.
        int remaining = 0;
        for (int j = 0; j < size(); j++) {
            AdvertiseEntry other = (AdvertiseEntry) getEntryAt(j);
            if (other != null && other != advertiseEntry && other.legacy == advertiseEntry.legacy) {
                remaining |= other.code;
            }
        }
        if (advertiseEntry.legacy) {
            this.combinedRspFlags = remaining;
            String logTag = this.tag;
            Logger.debugLazy(logTag, "handleRemoveCallback", new HexDumpSupplier(this, i, 0));
        } else {
            this.combinedFlags = remaining;
            String logTag = this.tag;
            Logger.debugLazy(logTag, "handleRemoveCallback", new HexDumpSupplier(this, i, 1));
        }
        // Clears the response bytes stored for this code and gives a null JSON to the advertise
        // bundle.
        updateData(i, null, null);
        int normalized = BitUtils.normalize(i);
        // The listener gets a StatusEmitter only when BitUtils.isSingle reports false for the
        // normalized code.
        if (!BitUtils.isSingle(normalized)) {
            Optional.ofNullable(this.listener).ifPresent(new StatusEmitter(i, 3));
        }
    }

    /**
     * True as soon as one legacy entry has a request carrying JSON, and false for an empty
     * registry.
     */
    public final boolean hasFlagged() {
        for (int i = 0; i < size(); i++) {
            AdvertiseEntry advertiseEntry = (AdvertiseEntry) getEntryAt(i);
            if (advertiseEntry != null && advertiseEntry.legacy && advertiseEntry.request.json != null) {
                return true;
            }
        }
        return false;
    }

    public final boolean putCallback(AdvertiseEntry advertiseEntry) {
        // Duplicates are rejected: if find matches an entry, nothing changes and false is
        // returned.
        CallbackEntry existing = find(advertiseEntry);
        int i = advertiseEntry.code;
        if (existing != null) {
            Logger.warn(this.tag, "put", "Already exist 0x" + Integer.toHexString(i));
            return false;
        }
        super.register(advertiseEntry);
        // Legacy entries do not change the mask here. For example, with combinedFlags 0x1, adding
        // non-legacy code 0x4 gives 0x5.
        if (!advertiseEntry.legacy) {
            this.combinedFlags = i | this.combinedFlags;
        }
        String logTag = this.tag;
        Logger.debugLazy(logTag, "put", new HexDumpSupplier(this, i, 2));
        AdvertiseData2 advertiseData2 = advertiseEntry.request;
        updateData(i, advertiseData2.byteData, advertiseData2.json);
        // Returns true whether or not a listener was told, so the result only reports that
        // registration succeeded.
        if (!advertiseEntry.quiet) {
            ConnectorIntentHandler connectorIntentHandler = this.listener;
            if (connectorIntentHandler != null) {
                connectorIntentHandler.accept(i, advertiseData2.accessPermission);
                return true;
            }
        }
        return true;
    }

    public final boolean removeEntry(AdvertiseEntry entry) {
        int i = entry.code;
        // The stored entry that find matches is unregistered and cleaned up, not the argument, so
        // its own legacy flag decides which mask is recomputed.
        AdvertiseEntry advertiseEntry = (AdvertiseEntry) find(entry);
        if (advertiseEntry == null) {
            Logger.warn(this.tag, "remove", "No matching 0x" + Integer.toHexString(i));
            return false;
        }
        super.unregister(advertiseEntry);
        removeCallback(advertiseEntry);
        return true;
    }

    /**
     * Needs an existing match, unlike putCallback. It registers the new entry and replaces its
     * data, but leaves both combined masks as they are.
     */
    public final boolean updateCallback(AdvertiseEntry advertiseEntry) {
        CallbackEntry existing = find(advertiseEntry);
        int i = advertiseEntry.code;
        if (existing == null) {
            Logger.warn(this.tag, "update", "No matching 0x" + Integer.toHexString(i));
            return false;
        }
        super.register(advertiseEntry);
        String logTag = this.tag;
        Logger.debugLazy(logTag, "update", new HexDumpSupplier(this, i, 3));
        AdvertiseData2 advertiseData2 = advertiseEntry.request;
        updateData(i, advertiseData2.byteData, advertiseData2.json);
        if (!advertiseEntry.quiet) {
            ConnectorIntentHandler connectorIntentHandler = this.listener;
            if (connectorIntentHandler != null) {
                connectorIntentHandler.accept(i, advertiseData2.accessPermission);
                return true;
            }
        }
        return true;
    }
}
