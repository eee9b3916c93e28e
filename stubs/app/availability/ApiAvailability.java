package app.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import logging.Logger;

/**
 * Stand-in for the check that the remote platform services the client copies talk to are
 * installed. This host has no such services, so every check reports them missing (code 1) and
 * offers no resolution.
 */
public final class ApiAvailability {
    public static final int SERVICE_MISSING = 1;
    public static final ApiAvailability INSTANCE = new ApiAvailability();

    /** Returns 0 when the services are usable at minVersion or later, else the reason code. */
    public int checkCode(Context context, int minVersion) {
        return SERVICE_MISSING;
    }

    /** The intent that resolves the given code, or null when there is none. */
    public Intent intentFor(Context context, int code, String tag) {
        return null;
    }

    public void showError(Context context, int code, PendingIntent resolution) {
        Logger.warn("ApiAvailability", "showError", "services unavailable, code " + code);
    }
}
