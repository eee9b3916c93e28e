/*
 * Holds the state shared by the UWB roles: a registration state from 0 to 3, a tag-keyed map of
 * UwbSession objects, a map of pending out-of-band callbacks, and the dispatcher lent to the gatt
 * channel. The release methods remove one session and then either unregister a single callback or
 * tear the session down and return the dispatcher. stopAll drops every session and resets the
 * state to 0, and raiseError reports an error code to a ranging callback.
 */
package app.uwb;

import android.content.Context;
import android.os.RemoteException;

import ble.device.MessageLogText;
import logging.Logger;
import request.PayloadCallback;
import uwb.ranging.RangingCallbackProxy;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public abstract class UwbBehavior {
    public final int clientId;
    public final Context context;
    public final PayloadCallback gatt;
    public CallbackDispatcher dispatcher;
    public int state;
    public final ConcurrentHashMap sessions;
    public final ConcurrentHashMap oobSessions;

    public UwbBehavior(int clientId, Context context, PayloadCallback gatt) {
        this.clientId = clientId;
        this.context = context;
        this.gatt = gatt;
        this.state = 0;
        this.sessions = new ConcurrentHashMap(10);
        this.oobSessions = new ConcurrentHashMap(5);
    }

    /**
     * The method is static synchronized, so error reports from all instances are serialized on the
     * class lock; a RemoteException from the callback is only logged.
     */
    public static synchronized void raiseError(RangingCallbackProxy callback, int errorCode) {
        try {
            callback.onRangingStatus(errorCode);
            Logger.errorEvent("UwbBehavior", "raiseError", "(McfUwb) onStatusError cb = " + callback.remote.hashCode() + ", errorCode = " + errorCode);
        } catch (RemoteException e) {
            Logger.error("UwbBehavior", "raiseError", ":" + e.getMessage());
        }
    }

    public static String stateName(int state) {
        if (state == 0) return "STATE_UNREGISTERED";
        if (state == 1) return "STATE_REGISTERED";
        if (state == 2) return "STATE_WAIT_CONFIRM";
        if (state == 3) return "STATE_RANGING";
        return "Unknown";
    }

    /**
     * The release happens before the report, so the callback receives the error only after its
     * session is gone from the map.
     */
    public final void releaseWithError(RangingCallbackProxy proxy, String tag, int errorCode) {
        releaseSession(proxy, tag);
        raiseError(proxy, errorCode);
    }

    public final void releaseSession(RangingCallbackProxy proxy, String tag) {
        Logger.debug("UwbBehavior", "releaseSession", "");
        UwbSession session = (UwbSession) sessions.remove(tag);
        if (session == null) {
            Logger.error("UwbBehavior", "releaseSession", "session not found");
            return;
        }
        // With a proxy, only that callback is unregistered from the session. With null, the
        // session's callback list is killed, the session is finished and the dispatcher is
        // released.
        if (proxy != null) {
            session.unregister(proxy);
        } else {
            UwbSessionCallback result = session.callbacks;
            result.callbacks.kill();
            Logger.info("UwbSession", "onEmpty", "");
            UwbSession.finish(result.session);
            releaseGatt();
        }
    }

    public final boolean stopAll(RangingCallbackProxy cb) {
        // Calling stop while unregistered returns false and leaves sessions untouched.
        if (this.state == 0) {
            Logger.error("UwbBehavior", "stop", "mState == STATE_UNREGISTERED");
            return false;
        }
        setState(0);
        Iterator iterator = sessions.values().iterator();
        while (iterator.hasNext()) {
            ((UwbSession) iterator.next()).unregister(cb);
        }
        sessions.clear();
        releaseGatt();
        return true;
    }

    public final String describeState() {
        return stateName(state) + "(" + state + ")";
    }

    public final void releaseGatt() {
        // A null dispatcher makes this a no-op, so repeated calls hand the dispatcher to
        // gatt.onAdded only once.
        if (dispatcher == null) return;
        gatt.onAdded(dispatcher);
        dispatcher = null;
    }

    public final void setState(int state) {
        // Same-state updates return early, so only real transitions are logged.
        if (this.state == state) return;
        Logger.logLazy("UwbBehavior", "updateState", new MessageLogText(state, 3, this));
        this.state = state;
    }

    @Override
    public final String toString() {
        return hashCode() + "{" + describeState() + " sessions=" + sessions + "}";
    }
}
