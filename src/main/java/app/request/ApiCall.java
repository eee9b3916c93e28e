package app.request;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;

import app.ble.UwbOobGattCasterImpl;

/**
 * A call queued on a connected client. type tells the kinds apart (2 best-effort write,
 * 4 listener unregistration).
 */
public abstract class ApiCall {
    /** Status code of a call that failed with a RemoteException. */
    public static final int REMOTE_EXCEPTION = 19;

    public final int type;

    public ApiCall(int type) {
        this.type = type;
    }

    public static Status toStatus(RemoteException exception) {
        return new Status(REMOTE_EXCEPTION, exception.getClass().getSimpleName() + ": " + exception.getLocalizedMessage(), null);
    }

    public abstract boolean shouldAutoResolve(TrustedSignatures session);

    public abstract Feature[] getRequiredFeatures(TrustedSignatures session);

    public abstract void onStatusFailure(Status status);

    public abstract void onException(RuntimeException exception);

    public abstract void executeCall(TrustedSignatures session) throws DeadObjectException;

    public abstract void putResult(UwbOobGattCasterImpl results, boolean force);
}
