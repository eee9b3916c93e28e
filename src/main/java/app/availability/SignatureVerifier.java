package app.availability;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import app.store.LegacyBleManager;
import ble.core.SqlDatabase;
import config.ClientConfig;
import storage.ClientConnectionImpl;

public final class SignatureVerifier {
    public static SignatureVerifier sAltInstance = null;
    public static SignatureVerifier sInstance = null;

    /**
     * Returns true only if the package has exactly one signature whose bytes equal an entry of
     * DefaultScanFilters.defaults. Null info, null signatures or several signatures yield false.
     */
    public static final boolean isGoogleSigned(PackageInfo packageInfo) {
        if (packageInfo != null && packageInfo.signatures != null) {
            ContactObserver[] contactObserverArr = DefaultScanFilters.defaults;
            Signature[] signatures = packageInfo.signatures;
            ContactObserver match = null;
            if (signatures != null) {
                if (signatures.length == 1) {
                    RawScanData rawScanData = new RawScanData(packageInfo.signatures[0].toByteArray());
                    for (int i = 0; i < contactObserverArr.length; i++) {
                        if (contactObserverArr[i].equals(rawScanData)) {
                            match = contactObserverArr[i];
                            break;
                        }
                    }
                } else {
                    // Several signatures are rejected outright rather than matched one by one.
                    Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                }
            }
            if (match != null) {
                return true;
            }
        }
        return false;
    }

    public final SqlDatabase createClient(LegacyBleManager legacyBleManager) {
        // Reads the manager's fields as Context, String and ClientConfig. A field of another type
        // throws ClassCastException.
        return new ClientConnectionImpl((Context) legacyBleManager.gattServer, (String) legacyBleManager.subscriber, (ClientConfig) legacyBleManager.caster);
    }
}
