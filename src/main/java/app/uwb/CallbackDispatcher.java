/*
 * Routes a received out-of-band packet to the UWB behavior the dispatcher was built for. Type 0
 * casts the behavior to UwbCaster and any other type casts it to UwbSubscriber, so a mismatched
 * pairing throws ClassCastException. The caster path replaces any session for the packet's tag,
 * then either forwards the metadata to the ranging callback and waits (auth type 3), or applies
 * the received config, sets up the session and sends a reply through gatt. The subscriber path
 * removes the packet from its pending set, takes the callback stored for the tag and passes the
 * config to setupSession.
 */
package app.uwb;

import android.content.Context;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import app.ble.callbacks.ScanAddressMessage;
import app.ble.callbacks.ScanStatusMessage;
import messages.LogMessage;
import request.PayloadHolder;
import logging.Logger;
import uwb.ranging.RangingCallbackProxy;
import uwb.ranging.RangingData;
import app.util.BundleParcelHelper;

import java.util.concurrent.ConcurrentHashMap;

public final class CallbackDispatcher {
    public final int type;
    public final UwbBehavior behavior;

    public CallbackDispatcher(UwbBehavior uwbBehavior, int type) {
        this.type = type;
        this.behavior = uwbBehavior;
    }

    public final void dispatch(int result, PayloadHolder payload) {
        switch (this.type) {
            case 0:
                UwbCaster uwbCaster = (UwbCaster) this.behavior;
                // A caster in state 0 has no channel registered, so the packet is logged and
                // dropped without touching sessions.
                if (uwbCaster.state == 0) {
                    Logger.error("UwbCaster", "onReceive", "GATT unregistered " + uwbCaster.describeState());
                    return;
                }
                String tag = payload.tag;
                Logger.logLazy("UwbCaster", "onReceive", new ScanAddressMessage(result, 1, tag));
                RangingCallbackProxy callback = uwbCaster.callback;
                RangingData rangingData = uwbCaster.config;
                ConcurrentHashMap sessions = uwbCaster.sessions;
                // An older session under the same tag is released first; otherwise putIfAbsent
                // below would keep the old entry and drop the new session.
                UwbSession existingSession = (UwbSession) sessions.get(tag);
                if (existingSession != null) {
                    uwbCaster.releaseSession(callback, tag);
                }
                // The reclaimer later lets the session remove entries from this caster's sessions
                // map by id.
                SessionReclaimer sessionReclaimer = new SessionReclaimer(uwbCaster);
                Context context = uwbCaster.context;
                UwbSession session = new UwbSession(context, false, callback, rangingData, tag, sessionReclaimer, true);
                sessions.putIfAbsent(tag, session);
                // Auth type 3 defers setup. State moves to 2 (STATE_WAIT_CONFIRM), the payload is
                // kept in configBytes and lastPacket, and the metadata goes to the callback, after
                // which the method returns without building any reply.
                if (uwbCaster.config.authType == 3) {
                    uwbCaster.setState(2);
                    uwbCaster.configBytes = payload.hash;
                    uwbCaster.lastPacket = payload;
                    try {
                        RangingCallbackProxy discoveredCallback = uwbCaster.callback;
                        PersistableBundle bundle = BundleParcelHelper.toBundle(payload.metadata, uwbCaster.clientId);
                        discoveredCallback.getClass();
                        // The parcel comes from the pool and is recycled in finally, so it is
                        // returned even when transact throws.
                        Parcel parcel = Parcel.obtain();
                        try {
                            parcel.writeInterfaceToken("com.samsung.android.mcf.ranging.IMcfUWBRangingCallback");
                            if (bundle != null) {
                                // A leading int of 1 or 0 tells the receiver whether a bundle
                                // follows.
                                parcel.writeInt(1);
                                bundle.writeToParcel(parcel, 0);
                            } else {
                                parcel.writeInt(0);
                            }
                            // Flag 1 is FLAG_ONEWAY, so the call does not wait for the remote side
                            // and passes no reply parcel.
                            discoveredCallback.remote.transact(4, parcel, null, 1);
                        } finally {
                            parcel.recycle();
                        }
                        Logger.infoEvent("UwbCaster", "handleAppAuthPacket", "(McfUwb) onDeviceDiscovered : " + uwbCaster.describeState() + ", cb = " + uwbCaster.callback.remote.hashCode());
                        return;
                    } catch (RemoteException e) {
                        Logger.error("UwbCaster", "handleAppAuthPacket", " : " + e.getMessage());
                        return;
                    }
                }
                byte[] configBytes = payload.hash;
                int started = 0;
                // A null or empty config ends the exchange: the session just stored is released,
                // the callback gets error 5, and no reply is sent.
                boolean missing = configBytes == null || configBytes.length == 0;
                if (missing) {
                    Logger.logLazy("UwbCaster", "onReceive", new LogMessage(4));
                    uwbCaster.releaseWithError(uwbCaster.callback, tag, 5);
                    return;
                }
                UwbConfig uwbConfig = session.config;
                uwbConfig.applyReceived(configBytes);
                Logger.logLazy("UwbCaster", "confirm", new DecodedSessionMessage(session, 1));
                // started becomes 1, and state 3, only when setup (which opens) succeeds.
                if (session.setup()) {
                    uwbCaster.setState(3);
                    Logger.logLazy("UwbCaster", "onReceive", new RangingStartMessage(uwbCaster, 1));
                    started = 1;
                } else {
                    Logger.error("UwbCaster", "onReceive", "uwb session setup fail");
                }
                // The reply carries started (0 or 1), so the peer learns whether setup worked; it
                // is built and sent even when setup failed.
                byte[] reply = uwbConfig.buildMessage((byte) started);
                // The incoming payload is reused as the outgoing packet: its content becomes data
                // and the reply goes into signature before it is handed to gatt.onFilter.
                payload.data = payload.content;
                payload.signature = reply;
                // A failed send releases with error 7 whether or not setup succeeded. A successful
                // send after a failed setup releases with error 6, and a successful send after a
                // good setup leaves the session in place.
                if (!uwbCaster.gatt.onFilter(payload)) {
                    Logger.error("UwbCaster", "onReceive", "gatt.send fail");
                    uwbCaster.releaseWithError(uwbCaster.callback, tag, 7);
                } else {
                    if (started != 1) {
                        uwbCaster.releaseWithError(uwbCaster.callback, tag, 6);
                    }
                    Logger.logLazy("UwbCaster", "onReceive", new ScanStatusMessage((byte) started, 3));
                    return;
                }
                return;
            default:
                UwbSubscriber uwbSubscriber = (UwbSubscriber) this.behavior;
                // Removing the payload can empty the pending set; in that case releaseGatt hands
                // the dispatcher back to gatt and clears it.
                if (uwbSubscriber.pendingSessions.contains(payload)) {
                    uwbSubscriber.pendingSessions.remove(payload);
                    if (uwbSubscriber.pendingSessions.isEmpty()) {
                        uwbSubscriber.releaseGatt();
                    }
                }
                if (uwbSubscriber.state == 0) {
                    Logger.error("UwbSubscriber", "handleOnReceiveOobPacket", "GATT is not registered");
                    return;
                }
                String oobTag = payload.tag;
                // remove both looks up and drops the callback for the tag, so a second packet with
                // the same tag finds null and is only logged.
                RangingCallbackProxy oobCallback = (RangingCallbackProxy) uwbSubscriber.oobSessions.remove(oobTag);
                if (oobCallback == null) {
                    Logger.warn("UwbSubscriber", "handleOnReceiveOobPacket", "cb == null");
                    return;
                }
                byte[] oobConfigBytes = payload.hash;
                // Only a null config fails here, with error 1; unlike the caster path, an empty
                // array is still passed to setupSession.
                if (oobConfigBytes != null) {
                    Logger.info("UwbSubscriber", "handleOnReceiveOobPacket", "result=" + uwbSubscriber.setupSession(oobCallback, oobTag, oobConfigBytes, result));
                    return;
                }
                Logger.error("UwbSubscriber", "handleOnReceiveOobPacket", "uwbConfigBytes == null");
                uwbSubscriber.releaseWithError(oobCallback, oobTag, 1);
                return;
        }
    }
}
