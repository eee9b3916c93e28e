/*
 * Holds one wake lock event as a record that cannot change. Every field is final and is set only
 * by the constructor.
 */
package com.google.android.gms.common.stats;

import java.util.List;

/**
 * Copy of the client library's wake lock event record, as WakeLockEventCreator rebuilds it from a
 * parcel.
 */
public final class WakeLockEvent {
    public final int version;
    public final long timeMillis;
    public final int eventType;
    public final String lockName;
    public final int lockType;
    public final List<String> callers;
    public final String secondaryName;
    public final long elapsedMillis;
    public final int deviceState;
    public final String hostPackage;
    public final String label;
    public final float ratio;
    public final long timeout;
    public final String extra;
    public final boolean enabled;

    /**
     * Each parameter fills the field of the same position, in declaration order. Because several
     * Strings and longs sit next to each other, two swapped arguments would still compile.
     */
    public WakeLockEvent(int version, long timeMillis, int eventType, String lockName, int lockType, List<String> callers,
            String secondaryName, long elapsedMillis, int deviceState, String hostPackage, String label, float ratio,
            long timeout, String extra, boolean enabled) {
        this.version = version;
        this.timeMillis = timeMillis;
        this.eventType = eventType;
        this.lockName = lockName;
        this.lockType = lockType;
        // The list is stored as passed, not copied, so a later change to the caller's list shows
        // up here.
        this.callers = callers;
        this.secondaryName = secondaryName;
        this.elapsedMillis = elapsedMillis;
        this.deviceState = deviceState;
        this.hostPackage = hostPackage;
        this.label = label;
        this.ratio = ratio;
        this.timeout = timeout;
        this.extra = extra;
        this.enabled = enabled;
    }
}
