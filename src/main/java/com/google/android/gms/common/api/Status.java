package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * Copy of the client library's Status, under the short member names the copies read.
 * Result of a remote call: b is the status code, c the message, d an optional resolution.
 */
public final class Status {
    public final int b;
    public final String c;
    public final PendingIntent d;

    public Status(int code, String message, PendingIntent resolution) {
        this.b = code;
        this.c = message;
        this.d = resolution;
    }
}
