/*
 * Holds a zero flag constant and two process-wide atomic booleans that any thread can read and
 * set.
 */
package app.availability;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DialogFlags {
    public static final int NO_FLAGS = 0;
    public static final AtomicBoolean sCancelled = new AtomicBoolean();
    public static final AtomicBoolean sShown = new AtomicBoolean();
}
