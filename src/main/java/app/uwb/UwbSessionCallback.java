/*
 * Receives UWB ranging session events from the platform, turns them into status codes and ranging
 * results, and pushes both to the listeners held in callbacks. Lifecycle events call updateStatus,
 * which maps the previous and new state to a report code, records the new state and broadcasts the
 * code; status 1 also tears the session down. onOpened additionally stores the platform session in
 * the owning UwbSession and starts ranging, while open or start failures finish the session.
 * onReportReceived converts each complete measurement to centimetres and degrees, tagged with the
 * session's BLE peer address.
 */
package app.uwb;

import android.os.DeadObjectException;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.uwb.RangingMeasurement;
import android.uwb.RangingReport;
import android.uwb.RangingSession;

import com.samsung.android.mcf.ranging.McfUWBRangingData;

import alarm.CallbackList;
import logging.Logger;
import app.mcf.util.McfHelper;
import uwb.ranging.RangingCallbackProxy;

import java.util.ArrayList;
import java.util.List;

public final class UwbSessionCallback implements RangingSession.Callback {
    private static final String TAG = "UwbSessionCallback";

    public final CallbackList callbacks;
    public final UwbSession session;
    /**
     * Last status passed to updateStatus: 1 initially and after close, 3 after open or stop, and 2
     * after start; it decides how the next change is reported.
     */
    public int  state;

    public UwbSessionCallback(UwbSession session) {
        this.session = session;
        this.state = 1;
        this.callbacks = new CallbackList(1, this);
    }

    public final void reportOpenFailed(int reason, PersistableBundle parameters) {
        Logger.debug(TAG, "onOpenFailed", "reason : " + reason);
    }

    /**
     * Called first by onOpened, so listeners get the status before ranging is started.
     */
    public final void reportOpened(RangingSession rangingSession) {
        Logger.debug(TAG, "onOpened", "");
        updateStatus(3);
    }

    public final void reportStartFailed(int reason, PersistableBundle parameters) {
        Logger.debug(TAG, "onStartFailed", "reason : " + reason);
    }

    @Override public final void onStarted(PersistableBundle parameters) {
        Logger.debug(TAG, "onStarted", "");
        updateStatus(2);
    }

    /**
     * Coming from the started state, status 3 is reported as 0 instead of 1.
     */
    @Override public final void onStopped(int reason, PersistableBundle parameters) {
        Logger.debug(TAG, "onStopped", "reason : " + reason);
        updateStatus(3);
    }

    /**
     * Status 1 ends the lifecycle: updateStatus then kills the callback list and finishes the
     * session.
     */
    @Override public final void onClosed(int reason, PersistableBundle parameters) {
        Logger.debug(TAG, "onClosed", "reason : " + reason);
        updateStatus(1);
    }

    /**
     * The session is stored before the null check, so a null value still overwrites
     * session.rangingSession. A failing start is only logged, and no status change follows until
     * onStarted arrives.
     */
    @Override public final void onOpened(RangingSession rangingSession) {
        reportOpened(rangingSession);

        session.rangingSession = rangingSession;
        if (rangingSession == null) {
            Logger.debug("UwbSession", "start", "UwbRanging is null");
        } else {
            try {
                rangingSession.start(new PersistableBundle());
                Logger.debug("UwbSession", "start", "");
            } catch (Exception e) {
                Logger.notice("UwbSession", "start", e.getMessage());
            }
        }
    }

    /**
     * Only logs and finishes the session; no status is broadcast to listeners.
     */
    @Override public final void onOpenFailed(int reason, PersistableBundle parameters) {
        reportOpenFailed(reason, parameters);
        UwbSession.finish(session);
    }

    @Override public final void onStartFailed(int reason, PersistableBundle parameters) {
        reportStartFailed(reason, parameters);
        UwbSession.finish(session);
    }

    @Override public final void onStopFailed(int reason, PersistableBundle parameters) {
        Logger.debug(TAG, "onStartFailed", "reason : " + reason);
    }

    @Override public final void onReconfigured(PersistableBundle parameters) {
        Logger.debug(TAG, "onReconfigured", "");
    }

    @Override public final void onReconfigureFailed(int reason, PersistableBundle parameters) {
        Logger.debug(TAG, "onReconfigureFailed", "reason : " + reason);
    }

    /**
     * Keeps only measurements that have a distance, an azimuth and an altitude, and converts each
     * to centimetres and whole degrees truncated toward zero, so 1.237 m gives 123 and -0.5 rad
     * gives -28. The results go as one array to every listener, and only if at least one
     * measurement remained.
     */
    @Override
    public final void onReportReceived(RangingReport report) {

        List<RangingMeasurement> measureList = report.getMeasurements();

        if (measureList != null && measureList.size() >= 1) {

            List<McfUWBRangingData> rangingDataList = new ArrayList<>();

            for (int i = 0; i < measureList.size(); i++) {

                if (measureList.get(i) != null && measureList.get(i).getDistanceMeasurement() != null &&
                        measureList.get(i).getAngleOfArrivalMeasurement() != null &&
                        measureList.get(i).getAngleOfArrivalMeasurement().getAzimuth() != null &&
                        measureList.get(i).getAngleOfArrivalMeasurement().getAltitude() != null) {
                    rangingDataList.add(
                            new McfUWBRangingData(
                                    this.session.config.bleAddress,
                                    (int)(measureList.get(i).getDistanceMeasurement().getMeters() * 100),
                                    (int)(measureList.get(i).getAngleOfArrivalMeasurement().getAzimuth().getRadians() * 180 / Math.PI),
                                    (int)(measureList.get(i).getAngleOfArrivalMeasurement().getAltitude().getRadians() * 180 / Math.PI)
                            )
                    );
                }
            }

            if(rangingDataList.size() == 0) {
                Logger.notice("UwbSession", "onReportReceived", "not Available");
            } else {

                McfUWBRangingData [] rangingData = new McfUWBRangingData[rangingDataList.size()];
                for (int i = 0; i < rangingData.length; i++) {
                    rangingData[i] = rangingDataList.get(i);
                }

                RangingCallbackProxy cb = null;

                // beginBroadcast returns the listener count, and this call is matched by
                // finishBroadcast below; the loop runs from the highest index down, and a listener
                // that throws is logged while the loop continues.
                for (int i = this.callbacks.beginBroadcast() - 1; i >= 0; i--) {
                    try {
                        cb = (RangingCallbackProxy) callbacks.getBroadcastItem(i);
                        if (cb != null) {
                            cb.onRangingData(rangingData);
                        } else {
                            Logger.notice(TAG, "onRangingDataReceived", "null callback");
                        }
                    } catch (DeadObjectException e) {
                        Logger.exception("callback=" + cb.hashCode() + " was died", e);
                    } catch (RemoteException e) {
                        Logger.exception("callback=" + cb.hashCode(), e);
                    } catch (Exception e) {
                        Logger.exception("callback=" + (cb == null ? null : cb.hashCode()), e);
                    }
                }

                callbacks.finishBroadcast();
            }

        } else {
            Logger.notice("UwbSession", "onReportReceived", "No measures");
        }
    }

    /**
     * Maps newStatus to a report code: 0 and 1 give 0, 2 gives 2, and 3 gives 1 unless the
     * previous state was 2, in which case it gives 0. Any other value gets the sentinel -9999999
     * and is not broadcast. Opening from state 1 reports 1, starting reports 2, and stopping after
     * a start reports 0.
     */
    public final void updateStatus(final int newStatus) {

        int report;
        boolean reportable = false;

        if (this.state == 2) {
            switch (newStatus) {
                case 0:
                case 1:
                    report = 0;
                    break;
                case 2:
                    report = 2;
                    break;
                case 3:
                    report = 0;
                    break;
                default:
                    report = -9999999;
            }
        } else {
            switch (newStatus) {
                case 0:
                case 1:
                    report = 0;
                    break;
                case 2:
                    report = 2;
                    break;
                case 3:
                    report = 1;
                    break;
                default:
                    report = -9999999;
            }
        }
        if (report != -9999999) {
            reportable = true;
        }

        Logger.debug(TAG, "onSessionStatusChanged",
                new StringBuilder(80)
                        .append("status{")
                        .append(McfHelper.statusName(this.state)).append("->").append(McfHelper.statusName(newStatus))
                        .append(", report=").append(report != 0
                                ? report != 1
                                        ? report != 2 ? "Unknown(" + report + ")" : "RANGING(" + report + ")"
                                        : "RANGING_IN_SESSION(" + report + ")"
                                : "RANGING_READY(" + report + ")")
                        .append(", reportable=").append(reportable)
                        .append("}, callbacks=").append(callbacks.getRegisteredCallbackCount())
                        .toString());

        // The state is recorded even for unreportable values, so the next call compares against
        // it.
        this.state = newStatus;

        if(!reportable) {
            return;
        }

        int count = this.callbacks.beginBroadcast();
        // Each listener, from the highest index down, receives the code through onRangingError;
        // DeadObjectException and RemoteException are logged without stopping the loop.
        while (count > 0) {

            count--;
            RangingCallbackProxy cb = (RangingCallbackProxy) callbacks.getBroadcastItem(count);
            int hashCode = cb.remote.hashCode();
            try {
                cb.onRangingError(report);
                Logger.info("UwbSessionCallback", "onSessionStatusChanged", "(McfUwb) #" + count + ", " + "onStatusChanged : cb=" + hashCode + ", s=" + newStatus + ", v=" + report);
            } catch (DeadObjectException e) {
                Logger.warn("UwbSessionCallback", "onSessionStatusChanged", "(McfUwb) #" + count + ", " + "DeadObjectException : cb=" + hashCode + ", s=" + newStatus + ", v=" + report);
            } catch (RemoteException e) {
                Logger.warn("UwbSessionCallback", "onSessionStatusChanged", "(McfUwb) #" + count + ", " + "RemoteException : cb=" + hashCode + ", s=" + newStatus + ", v=" + report);
            }
        }

        callbacks.finishBroadcast();
        // The closing code has already been delivered by this point, so listeners hear it before
        // the list is killed, the session finished and its executor shut down.
        if (newStatus == 1) {
            callbacks.kill();
            Logger.debug("UwbSession", "onEmpty", "");
            UwbSession.finish(session);
            session.executor.shutdown();
        }
    }
}
