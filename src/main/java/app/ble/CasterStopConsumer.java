/*
 * Undoes one caster registration for a given BLE sid, with the step chosen by kind. Kinds 0 and 2
 * unregister a discovery callback and refresh scanning; kind 1 and any other kind remove an
 * advertise entry and refresh advertising. Kinds 0 and 1 log the stop whether or not anything was
 * removed. Kind 2 and the default branch log under closeCasterManager only after a successful
 * removal. The sid is used only in the log text.
 */
package app.ble;

import java.util.function.Consumer;

import app.ble.callbacks.AdvertiseEntry;
import app.ble.callbacks.DiscoveryCallback;
import logging.Logger;

public final class CasterStopConsumer implements Consumer {
    public final int kind;
    public final CasterManager caster;
    /**
     * Appears in hex in the log lines; for example, 26 prints as 0x1a.
     */
    public final int bleSid;

    public CasterStopConsumer(CasterManager caster, int bleSid, int kind) {
        this.kind = kind;
        this.caster = caster;
        this.bleSid = bleSid;
    }

    @Override
    public final void accept(Object o) {
        int sid = this.bleSid;
        CasterManager casterManager = this.caster;
        switch (this.kind) {
            case 0:
                DiscoveryCallback discoveryCallback = (DiscoveryCallback) o;
                // Updates scanning only if the callback was actually removed.
                if (casterManager.pilotAdvertiser.unregister(discoveryCallback)) {
                    casterManager.requestScanningUpdate();
                }
                Logger.info("CasterManager", "unregisterAdvertiseData", "stop scan, bleSID (0x" + Integer.toHexString(sid) + ")");
                return;
            case 1:
                AdvertiseEntry advertiseEntry = (AdvertiseEntry) o;
                // Updates advertising only if the entry was actually removed.
                if (casterManager.rspAdvertiser.removeEntry(advertiseEntry)) {
                    casterManager.requestAdvertisingUpdate();
                }
                Logger.info("CasterManager", "stopAdvertise", "bleSID (0x" + Integer.toHexString(sid) + ")");
                return;
            case 2:
                DiscoveryCallback discoveryCallback2 = (DiscoveryCallback) o;
                // When the callback was not registered, no scan refresh is requested and nothing
                // is logged, so repeated closes cause no extra refreshes.
                if (casterManager.pilotAdvertiser.unregister(discoveryCallback2)) {
                    casterManager.requestScanningUpdate();
                    Logger.info("CasterManager", "closeCasterManager", "stop scan, bleSID (0x" + Integer.toHexString(sid) + ")");
                    return;
                }
                return;
            default:
                AdvertiseEntry advertiseEntry2 = (AdvertiseEntry) o;
                // Same pattern as kind 2, applied to the advertise entry list and the advertising
                // refresh.
                if (casterManager.rspAdvertiser.removeEntry(advertiseEntry2)) {
                    casterManager.requestAdvertisingUpdate();
                    Logger.info("CasterManager", "closeCasterManager", "stop advertise, bleSID (0x" + Integer.toHexString(sid) + ")");
                    return;
                }
        }
    }
}
