/*
 * Checks whether a package is signed by one known certificate, and builds SQLite open helpers from
 * a LegacyBleManager's fields. The signature check wraps the lone certificate's bytes in a
 * RawScanData and compares it by equals against each entry of DefaultScanFilters.defaults,
 * stopping at the first match.
 */
package app.availability;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import app.store.LegacyBleManager;

public final class SignatureVerifier {
    public static SignatureVerifier sAltInstance = null;
    public static SignatureVerifier sInstance = null;

    /**
     * Returns true only for exactly one signature equal to a known entry; null info, null
     * signatures, or zero or several signatures all return false, and any length other than one
     * logs the warning.
     */
    public static final boolean isGoogleSigned(PackageInfo packageInfo) {
        if (packageInfo != null && packageInfo.signatures != null) {
            BaseScanData[] contactObserverArr = DefaultScanFilters.defaults;
            Signature[] signatures = packageInfo.signatures;
            BaseScanData match = null;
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
                    Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                }
            }
            if (match != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new helper from a fresh factory on every call; it neither reads nor sets sInstance
     * or sAltInstance.
     */
    public final SupportSQLiteOpenHelper createClient(LegacyBleManager legacyBleManager) {
        // Reads the manager's fields as Context, String and the open-helper callback. A field of
        // another type throws ClassCastException.
        return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder((Context) legacyBleManager.gattServer).name((String) legacyBleManager.subscriber).callback((SupportSQLiteOpenHelper.Callback) legacyBleManager.caster).build());
    }
}
