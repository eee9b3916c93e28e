package com.google.android.gms.common;

/**
 * Copy of the client library's ConnectionResult (only named by the copies).
 * The outcome of a failed attempt to connect to the remote service.
 */
public final class ConnectionResult {
}
