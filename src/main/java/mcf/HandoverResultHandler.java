/*
 * Logs a handover result and fans it out to registered callbacks. The kind chosen at construction
 * selects a branch. The caster branch uses casterCallbacks and tags each consumer with 0; the
 * subscriber branch uses subscriberCallbacks and tags it with 1. Each element that bitsOf yields
 * for the state's deviceClass is passed to forEachWithCode, and elements reported false are
 * combined into one warning. Only the subscriber branch then resumes the caster manager.
 */
package mcf;

import alarm.ConnectionController;

import app.ble.CasterManager;

import app.callback.HandoverResultConsumer;
import app.callback.LogMessageSupplier;

import logging.Logger;

import ble.device.BleDeviceState;

import bitmask.BitUtils;

import java.util.ArrayList;

/**
 * Passes one handover result to the callback of each element that bitsOf returns for serviceId.
 * A kind of 0 uses the caster callbacks, and any other kind uses the subscriber callbacks.
 */
public final class HandoverResultHandler {

    public final int kind;
    public final McfMainController owner;

    public HandoverResultHandler(McfMainController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final void onHandoverResult(BleDeviceState state, int result) {
        McfMainController module = owner;
        switch (kind) {
            case KIND_CASTER: {
                // deviceClass serves as the service id. It is logged in hex and is the value whose
                // bits select the callbacks.
                int serviceId = state.deviceClass;
                String deviceId = state.deviceId;
                Logger.info("McfMainController", "onHandoverResultFromManager",
                        "(Caster) deviceId = " + deviceId + ", bleSID = 0x" + Integer.toHexString(serviceId) + ", result = " + result
                        + ", " + Logger.describe(state.getExtraJson(serviceId)));
                ConnectionController callbacks = module.casterCallbacks;
                // collect the bits whose callbacks could not be notified
                int failed = 0;
                for (Integer integer : (ArrayList<Integer>) BitUtils.bitsOf(serviceId)) {
                    int bit = integer;
                    if (!callbacks.forEachWithCode(bit, new HandoverResultConsumer(state, serviceId, result, bit, 0))) {
                        // Failures accumulate with OR. For example, if bits 0x1 and 0x4 both fail,
                        // failed ends as 0x5 and one warning covers both.
                        failed |= bit;
                    }
                }
                // A value of 0 means forEachWithCode returned true for every bit, so nothing is
                // logged.
                if (failed != 0) {
                    Logger.warn("CasterCallbackManager", "emitHandoverResult", new LogMessageSupplier(failed, 0));
                }
                return;
            }
            case KIND_SUBSCRIBER:
            // Any kind other than 0 takes this subscriber path.
            default: {
                int serviceId = state.deviceClass;
                String deviceId = state.deviceId;
                Logger.info("McfMainController", "onHandoverResultFromManager",
                        "(Subscriber) deviceId = " + deviceId + "result = " + result + ", bleSID = 0x" + Integer.toHexString(serviceId));
                ConnectionController callbacks = module.subscriberCallbacks;
                // collect the bits whose callbacks could not be notified
                int failed = 0;
                for (Integer integer : (ArrayList<Integer>) BitUtils.bitsOf(serviceId)) {
                    int bit = integer;
                    if (!callbacks.forEachWithCode(bit, new HandoverResultConsumer(state, serviceId, result, bit, 1))) {
                        failed = bit | failed;
                    }
                }
                if (failed != 0) {
                    Logger.warn("SubscriberCallbackManager", "emitHandoverResult", new LogMessageSupplier(failed, 9));
                }
                // The caster is resumed only after all subscriber callbacks have been offered the
                // result, and only when a caster manager exists.
                CasterManager caster = module.casterManager;
                if (caster != null) {
                    caster.resumeCasterOperation();
                }
                return;
            }
        }
    }

    public static final int KIND_CASTER = 0;
    public static final int KIND_SUBSCRIBER = 1;
}
