/*
 * Answers two UWB questions from system state: whether radio use is currently restricted and
 * whether UWB is switched on. Both first require the samsung.hardware.uwb system feature. A
 * missing feature or a caught exception becomes a negative answer instead of an error.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.provider.Settings;
import android.uwb.UwbManager;

import java.util.Observable;

import logging.Logger;

public abstract class UwbFeature extends Observable {
    public static final int resultOk;

    static {
        resultOk = 0;
    }

    public static int getRestrictionStatus(final Context context) {
        // Results are resultOk (0) when unrestricted, 153 when restricted, and -1 when the feature
        // is missing or a check throws.
        int restrictStatus = UwbFeature.resultOk;
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null || !packageManager.hasSystemFeature("samsung.hardware.uwb")) {
            // not supported device
            restrictStatus = -1;
        } else { // supported device

            try { // check restriction status
                // Checks stop at the first hit, in this order: airplane mode, the
                // no_ultra_wideband_radio user restriction, then satellite mode. A missing setting
                // reads as 0, meaning off.
                if (Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) == 1) { // airplane mode
                    restrictStatus = 153;
                } else {
                    final UserManager userManager = context.getSystemService(UserManager.class);
                    if (userManager.getUserRestrictions().getBoolean("no_ultra_wideband_radio")) { // user restriction
                        restrictStatus = 153;
                    } else if (Settings.Global.getInt(context.getContentResolver(), "satellite_mode_enabled", 0) == 1) {// satellite mode
                        restrictStatus = 153;
                    }
                }
                // Logged only when all checks completed; the exception paths log their own failure
                // instead.
                Logger.info("UwbFeature", "checkUwbRestrict", "result : " + restrictStatus);
            } catch (UnsupportedOperationException e) {
                Logger.failure("UwbFeature", "checkUwbRestrict", "UnsupportedOperationException : " + e.getMessage());
                restrictStatus = -1;
            } catch (SecurityException e) {
                Logger.failure("UwbFeature", "checkUwbRestrict", "SecurityException: " + e.getMessage());
                restrictStatus = -1;
            }
        }
        return restrictStatus;
    }


    public static boolean isUwbEnabled2(final Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            // not support model
            if (packageManager == null || !packageManager.hasSystemFeature("samsung.hardware.uwb")) {
                return false;
            } else { // support UWB model
                try {
                    final UwbManager uwbManager = context.getSystemService(UwbManager.class);
                    return uwbManager.isUwbEnabled();
                } catch (UnsupportedOperationException | NullPointerException e) {
                    Logger.failure("UwbFeature", "isUwbEnabled", " : " + e.getMessage());
                    return false;
                }
            }
        } catch (SecurityException e) {
            Logger.warn("UwbFeature", "isUwbEnabled", "securityException:" + e.getMessage());
            return false;
        }
    }
}
