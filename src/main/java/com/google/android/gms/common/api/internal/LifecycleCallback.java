package com.google.android.gms.common.api.internal;

/**
 * Copy of the client library's LifecycleCallback (only named by the lifecycle fragment).
 * A callback that follows the lifecycle of the fragment it is registered with.
 */
public class LifecycleCallback {
}
