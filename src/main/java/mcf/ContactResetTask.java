/*
 * Clears cached contact data and resets BLE device tables after a contact change. It empties the
 * shared contact cache. If a caster manager exists, it sets every caster device's pairingState to
 * 0, saves each through addOrReplace, regenerates the nonce and asks for an advertising update. If
 * a subscriber manager exists, it can refresh the nonce and pick a new sequence byte, and it then
 * zeroes the scan interval and sequence number of every subscriber device entry.
 */
package mcf;

import android.net.Uri;

import app.ble.CasterManager;
import app.ble.SubscriberManager;

import app.bluetooth.subscriber.CasterBleBehavior;
import app.bluetooth.subscriber.SubscriberBleBehavior;

import logging.Logger;

import app.store.BleDbManager;
import app.store.ConcurrentCache;

import app.util.BinaryUtil;

import ble.device.BleDeviceState;

import contacts.ContactHelper;
import contacts.ContactHelperHolder;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public final class ContactResetTask implements Runnable {

    public final McfMainController controller;
    /**
     * When true, run also refreshes the subscriber nonce and replaces advertiseFlags before
     * cleaning the subscriber table. When false, only the table cleaning happens.
     */
    public final boolean updateSequence;

    public ContactResetTask(
            McfMainController controller,
            boolean updateSequence
    ) {
        this.controller = controller;
        this.updateSequence = updateSequence;
    }

    @Override
    public final void run() {
        McfMainController controller = this.controller;
        Uri contactUri = ContactHelper.PROFILE_DATA_URI;
        ConcurrentHashMap contactCache = ContactHelperHolder.INSTANCE.contactCache;
        // The isEmpty check only decides whether the clear is logged, since clearing an empty map
        // changes nothing.
        if (!contactCache.isEmpty()) {
            contactCache.clear();
            Logger.verbose("ContactHelper", "clearContactHistory", "Clear contact cache");
        }
        CasterManager caster = controller.casterManager;
        // A null manager means that role has nothing to reset, so each role's block is skipped on
        // its own.
        if (caster != null) {
            CasterBleBehavior behavior = caster.casterBehavior;
            BleDbManager dbManager = behavior.deviceTable;
            // Each caster device goes to state 0 and is written through dbManager before
            // generateNonce, so the change starts from a fully reset table.
            for (BleDeviceState state : (Collection<BleDeviceState>) ((ConcurrentCache) dbManager.devices).values()) {
                state.pairingState = 0;
                dbManager.addOrReplace(state);
            }
            behavior.generateNonce();
            caster.requestAdvertisingUpdate();
        }
        SubscriberManager subscriber = controller.subscriberManager;
        if (subscriber != null) {
            boolean updateSequence = this.updateSequence;
            SubscriberBleBehavior behavior = subscriber.deviceManager;
            if (updateSequence) {
                Logger.debug("SubscriberManager", "changedContact", "Update a sequence number and device id");
                behavior.refreshNonce();
                // pick a new non-zero sequence number that differs from the current one
                byte sequence;
                // Draws are repeated until one is neither 0 nor the current advertiseFlags. For
                // example, with advertiseFlags at 5 and draws 5, 0 and 17, the loop stops at 17
                // and stores it.
                for (sequence = BinaryUtil.randomBytes(1)[0]; sequence == behavior.advertiseFlags || sequence == 0; sequence = BinaryUtil.randomBytes(1)[0]) {}
                behavior.advertiseFlags = sequence;
                // This comes after advertiseFlags is assigned, so the requested advertisement is
                // built from the new sequence byte.
                subscriber.handler.requestAdvertisingUpdate();
            }
            Logger.debug("SubscriberManager", "changedContact", "clean table for contact change");
            for (BleDeviceState state : (Collection<BleDeviceState>) ((ConcurrentCache) behavior.deviceTable.devices).values()) {
                // Null entries are skipped rather than reset.
                if (state == null) {
                    continue;
                }
                // Subscriber entries are changed in place and are not written back through
                // addOrReplace the way caster entries are.
                state.setScanInterval(0);
                state.setSequenceNumber((byte) 0);
            }
        }
    }
}
