/*
 * Serves as a BiConsumer for Map.forEach that tears down UWB state. Kinds 0 and 1 take a sid and a
 * caster or subscriber: they run kind 2 over each of its sessions, clear the session map and
 * release its GATT resources. Kind 2 takes a session name and a session, kills the session's
 * callbacks and finishes the session.
 */
package app.ble;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import logging.Logger;
import app.uwb.UwbBehavior;
import app.uwb.UwbCaster;
import app.uwb.UwbSession;
import app.uwb.UwbSessionCallback;
import app.uwb.UwbSubscriber;

public final class UwbResourceCleaner implements BiConsumer {
    public final int kind;

    public UwbResourceCleaner(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object key, Object value) {
        switch (this.kind) {
            case 0: {
                Integer sid = (Integer)key;
                UwbBehavior uwbBehavior = (UwbCaster)value;
                ConcurrentHashMap sessions = uwbBehavior.sessions;
                sessions.forEach(new UwbResourceCleaner(2));
                // The clear runs after forEach, so each session already visited has been finished
                // before it is dropped from the map.
                sessions.clear();
                // GATT is released only after every visited session has been finished.
                uwbBehavior.releaseGatt();
                return;
            }
            case 1: {
                Integer sid = (Integer)key;
                UwbBehavior uwbBehavior = (UwbSubscriber)value;
                ConcurrentHashMap sessions = uwbBehavior.sessions;
                sessions.forEach(new UwbResourceCleaner(2));
                sessions.clear();
                uwbBehavior.releaseGatt();
                return;
            }
            default: {
                String name = (String)key;
                UwbSessionCallback uwbSessionCallback = ((UwbSession)value).callbacks;
                // The callbacks are killed before finish is called, so finishing the session goes
                // ahead with them already killed.
                uwbSessionCallback.callbacks.kill();
                Logger.debug("UwbSession", "onEmpty", "");
                UwbSession.finish(uwbSessionCallback.session);
            }
        }
    }
}
