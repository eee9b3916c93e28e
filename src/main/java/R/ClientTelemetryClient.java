/*
 * Configures a client for a remote telemetry service reached over an IBinder. The constructor
 * forwards the context, looper, the constant 270 and its other arguments to the base class and
 * keeps the options. The overrides return the service descriptor, the start action, the shared
 * Features list, a fixed integer and an empty Bundle, and o wraps a returned binder in a
 * TelemetryServiceProxy.
 */
package R;

import app.connection.ClientOptions;
import app.request.TrustedSignatures;
import app.store.LegacyBleManager;
import ipc.Features;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

public final class ClientTelemetryClient extends com.google.android.gms.common.internal.a_2 {
    public final ClientOptions options;

    public ClientTelemetryClient(Context context, Looper looper, LegacyBleManager legacyBleManager, ClientOptions options, TrustedSignatures trustedSignatures, TrustedSignatures trustedSignatures2) {
        super(context, looper, 270, legacyBleManager, trustedSignatures, trustedSignatures2);
        this.options = options;
    }

    @Override
    public final IInterface o(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        // An in-process binder whose local interface is already a TelemetryServiceProxy is
        // returned as is; any other binder gets a new proxy carrying the same descriptor that r
        // returns.
        return localInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) localInterface : new TelemetryServiceProxy(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    @Override
    public final Bundle q() {
        this.options.getClass();
        return new Bundle();
    }

    @Override
    public final Feature[] p() {
        return Features.features;
    }

    @Override
    public final int l() {
        return 203400000;
    }

    @Override
    public final String r() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean t() {
        return true;
    }
}
