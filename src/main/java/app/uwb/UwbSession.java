/*
 * Wraps one platform UWB ranging session. The constructor picks a random preamble index, resolves
 * the device role and type, and builds a UwbConfig. setup/open then hands that config to
 * UwbManager along with a single-thread executor and a UwbSessionCallback that relays events to
 * the registered remote proxies. finish stops and closes the ranging session while holding the
 * session's monitor, and reports the session id to the SessionReclaimer; unregister calls it once
 * the last proxy leaves. The callback's state field is shared with finish, which only proceeds in
 * states 0, 2 and 3.
 */
package app.uwb;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.uwb.RangingSession;
import android.uwb.UwbManager;

import logging.Logger;
import params.SessionParams;
import uwb.ranging.RangingCallbackProxy;
import uwb.ranging.RangingData;
import app.util.BinaryUtil;
import app.mcf.util.McfHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UwbSession {

    /**
     * When false, platform ranging is never opened: finish then only reports the id and shuts the
     * executor, and UwbSubscriber forwards the negotiated packet to the proxy instead of calling
     * setup.
     */
    public final boolean openSession;
    public RangingSession rangingSession;
    public final UwbConfig config;
    public final UwbSessionCallback callbacks;
    /**
     * Passed to openRangingSession, so every ranging callback runs in order on this one thread;
     * finish shuts it down itself unless a successful close leaves that to the callback.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final UwbManager uwbManager;
    public final SessionReclaimer onResult;

    public UwbSession(Context context,
                      boolean isServer,
                      RangingCallbackProxy proxy,
                      RangingData rangingData,
                      String id,
                      SessionReclaimer consumer,
                      boolean openSession) {
        // getSystemService returns null when the device has no UWB service; open checks this and
        // reports failure rather than throwing.
        uwbManager = context.getSystemService(UwbManager.class);

        callbacks = new UwbSessionCallback(this);
        callbacks.callbacks.register(proxy);

        // nextInt(4) yields 0 to 3, mapped to preamble indices 9 to 12; for example 2 gives 11,
        // and 0 falls through to the default 9.
        byte preamble;
        switch (BinaryUtil.random.nextInt(4)) {
            case 1:
                preamble = 10;
                break;
            case 2:
                preamble = 11;
                break;
            case 3:
                preamble = 12;
                break;
            default:
                preamble = 9;
        }

        byte deviceRole, deviceType;
        // The values from rangingData are used only when both are set; -1 in either (after the
        // byte cast) makes both fall back, so a server gets role 1 and type 1 and a client gets
        // role 0 and type 0.
        if ((byte) rangingData.deviceRole != -1 && (byte) rangingData.deviceType != -1) {
            deviceRole = (byte) rangingData.deviceRole;
            deviceType = (byte) rangingData.deviceType;
        } else {
            deviceRole = isServer ? (byte) 1 : (byte) 0;
            deviceType = deviceRole;
        }

        config = new UwbConfig(
                isServer,
                deviceRole,
                deviceType,
                preamble,
                id);

        Logger.debug("UwbConfig", "setAntennaPairSelection", "not Supported  antenna : 1");
        SessionParams managedParams = config.sessionParams;

        // A client in role 0 whose ranging data does not ask for subscriber ranging has the
        // parameters' device type forced to 0, overriding the type chosen above.
        if (!isServer && config.role == 0 && !rangingData.needSubscribersRanging) {
            managedParams.deviceType.set(0);
        }

        config.setRangingInterval((short) rangingData.rangingInterval);
        managedParams.maxRrRetry = (short) rangingData.maxRrRetry;

        onResult = consumer;
        this.openSession = openSession;
    }

    public static void finish(UwbSession session) {
        // Locking on the session keeps concurrent finish calls, such as one from unregister and
        // one from elsewhere, from interleaving their stop and close steps.
        synchronized (session) {
            if (!session.openSession) {
                Logger.warn("UwbSession", "finish", "session didn't open uwb session");
                session.onResult.accept(session.config.sessionId);
                session.executor.shutdown();
                return;
            }
            int state = session.callbacks.state;
            boolean stop, close;
            // Any state other than 0, 2 or 3 returns at once, without notifying onResult or
            // shutting the executor.
            if (state != 0 &&
                    state != 2 &&
                    state != 3) {
                Logger.warn("UwbSession", "finish", "already finished, " + McfHelper.statusName(session.callbacks.state));
                return;
            }
            Logger.info("UwbSession", "finish", "");

            // The id is reported before stop and close are attempted, so the reclaimer is notified
            // even if both of them fail.
            session.onResult.accept(session.config.sessionId);

            if (session.rangingSession == null) {
                Logger.info("UwbSession", "stop", "UwbRanging is null");
                stop = false;
            } else {
                // Stop and close are tried independently: a skipped or failed stop still lets
                // close run, and each failure is only logged.
                try {
                    session.rangingSession.stop();
                    Logger.info("UwbSession", "stop", "");
                    stop = true;
                } catch (Exception e) {
                    Logger.warn("UwbSession", "stop", e.getMessage());
                    stop = false;
                }
            }
            if (!stop) {
                Logger.warn("UwbSession", "finish", "stop result=" + stop);
            }

            if (session.rangingSession == null) {
                Logger.info("UwbSession", "close", "UwbRanging is null");
                close = false;
            } else {
                try {
                    session.rangingSession.close();
                    close = true;
                    Logger.info("UwbSession", "close", "");
                } catch (Exception e) {
                    Logger.warn("UwbSession", "close", e.getMessage());
                    close = false;
                }
            }
            Logger.info("UwbSession", "finish", "session=" + session.toString() + " close result=" + close);
            // A closed session still hears onClosed on its executor, which ends it there.
            if (!close) {
                session.executor.shutdown();
            }
        }
    }

    public final boolean open() {
        UwbSessionCallback callback = callbacks;
        // Returns false, leaving the callback's state untouched, when UWB is absent or
        // openRangingSession throws.
        if (uwbManager == null) return false;

        try {
            uwbManager.openRangingSession(config.buildSessionConfig().toBundle(), executor, callback);
        } catch (Exception e) {
            Logger.warn("UwbSession", "open", e.getMessage());
            return false;
        }

        // State 0 is set only after the open request is accepted; it is one of the states finish
        // will act on.
        callback.updateStatus(0);
        return true;
    }

    public final boolean setup() {
        boolean open = open();
        Logger.info("UwbSession", "setup", "result=" + open + " session=" + toString());
        return open;
    }

    public final void unregister(RangingCallbackProxy proxy) {
        UwbSessionCallback callback = callbacks;
        RemoteCallbackList callbackList = callback.callbacks;
        callbackList.unregister(proxy);

        // Dropping the last remote proxy tears the session down through finish; while other
        // proxies remain registered the session keeps running.
        if (callbackList.getRegisteredCallbackCount() < 1) {
            Logger.info("UwbSession", "onEmpty", "");
            finish(callback.session);
        }
        Logger.info("UwbSession", "unregister", "callbacks=" + callback.callbacks.getRegisteredCallbackCount());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("{hash=");
        sb.append(hashCode());
        sb.append(" callbacks=");
        UwbSessionCallback callback = callbacks;
        sb.append(callback.callbacks.getRegisteredCallbackCount());
        // The status name is appended only when Logger.logEnabled is set, so the output format
        // depends on that flag.
        if (Logger.logEnabled) {
            sb.append(" ");
            sb.append(McfHelper.statusName(callback.state));
        }
        sb.append(" config").append(config.toString());
        sb.append("}");
        return sb.toString();
    }
}
