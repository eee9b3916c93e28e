package com.google.android.gms.common;

/**
 * Copy of the client library's Feature (only constructed by the copies).
 * An API feature a client may require from the remote service.
 */
public final class Feature {
}
