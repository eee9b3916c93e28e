/*
 * Installs a fake UWB chip into Robolectric's UwbManager shadow. install sets the specification
 * bundle and this adapter, and it must run before the service opens a ranging session. Each
 * adapter method records its call and then answers through the session's callback. Open and start
 * answer later, in tasks posted to the main looper, so nothing happens until that looper runs.
 * Reconfigure, stop and close answer before their method returns.
 */
package start;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.uwb.AngleMeasurement;
import android.uwb.AngleOfArrivalMeasurement;
import android.uwb.DistanceMeasurement;
import android.uwb.RangingMeasurement;
import android.uwb.RangingReport;
import android.uwb.RangingSession;
import android.uwb.UwbAddress;
import android.uwb.UwbManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRangingSession;
import org.robolectric.shadows.ShadowUwbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's UWB chip: a FiRa specification with azimuth and elevation, and a ranging adapter that
 * opens each session the service asks for and starts it (answering on the main looper once the
 * call has returned, as the system service does), then reports one measurement (1.5 m,
 * azimuth 0.5 rad, elevation -0.25 rad), stops and closes it. Each call is printed and kept in
 * calls.
 */
public final class HostUwb implements ShadowRangingSession.Adapter {
    /**
     * The synchronized wrapper makes each add atomic. install clears the list, so a test sees only
     * the calls made since the chip was installed.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static void install(Context context) {
        ShadowUwbManager uwb = Shadow.extract(context.getSystemService(UwbManager.class));
        // The capabilities bundle sits under the "fira" key of the specification bundle handed to
        // the shadow.
        PersistableBundle fira = new PersistableBundle();
        fira.putInt("aoa_capabilities", 3);
        PersistableBundle spec = new PersistableBundle();
        spec.putPersistableBundle("fira", fira);
        uwb.setSpecificationInfo(spec);
        uwb.setUwbAdapter(new HostUwb());
        calls.clear();
    }

    /**
     * Each call is both kept for assertions and printed with a "[uwb chip]" prefix.
     */
    static void record(String call) {
        calls.add(call);
        System.out.println("[uwb chip] " + call);
    }

    @Override
    public void onOpen(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
        // session_id and device_role are read from the service's open parameters;
        // PersistableBundle.getInt gives 0 for a missing key.
        record("open session_id=" + params.getInt("session_id") + " device_role="
                + params.getInt("device_role"));
        // Posting delays onOpened until the main looper runs, so the service never sees its
        // session opened inside its own open call.
        new Handler(Looper.getMainLooper()).post(() -> callback.onOpened(session));
    }

    @Override
    public void onStart(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
        record("start");
        // onStarted and the single report run in one posted task, so the service always sees the
        // start before the measurement.
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onStarted(params);
            // AngleMeasurement takes radians, error radians and confidence: azimuth 0.5 and
            // altitude -0.25, each with error 0 and full confidence 1.
            AngleOfArrivalMeasurement angles = new AngleOfArrivalMeasurement.Builder(new AngleMeasurement(0.5, 0, 1))
                    .setAltitude(new AngleMeasurement(-0.25, 0, 1)).build();
            // The report holds one successful measurement from the two-byte address {1, 2},
            // stamped with the current elapsed realtime.
            callback.onReportReceived(new RangingReport.Builder().addMeasurement(new RangingMeasurement.Builder()
                    .setRemoteDeviceAddress(UwbAddress.fromBytes(new byte[] {1, 2}))
                    .setStatus(RangingMeasurement.RANGING_STATUS_SUCCESS)
                    .setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos())
                    .setDistanceMeasurement(new DistanceMeasurement.Builder().setMeters(1.5)
                            .setErrorMeters(0).setConfidenceLevel(1).build())
                    .setAngleOfArrivalMeasurement(angles).build()).build());
        });
    }

    @Override
    public void onReconfigure(RangingSession session, RangingSession.Callback callback, PersistableBundle params) {
        record("reconfigure");
        // Unlike open and start, reconfigure is answered at once, inside the call.
        callback.onReconfigured(params);
    }

    @Override
    public void onStop(RangingSession session, RangingSession.Callback callback) {
        record("stop");
        // Stop and close answer synchronously with REASON_LOCAL_REQUEST and an empty bundle, so
        // the session ends before the service's stop or close call returns.
        callback.onStopped(RangingSession.Callback.REASON_LOCAL_REQUEST, new PersistableBundle());
    }

    @Override
    public void onClose(RangingSession session, RangingSession.Callback callback) {
        record("close");
        callback.onClosed(RangingSession.Callback.REASON_LOCAL_REQUEST, new PersistableBundle());
    }
}
