/*
 * Computes a value lazily from an ActionRunner with double-checked locking: getValue reads the
 * volatile field without locking and locks only while it still holds the UNINITIALIZED marker.
 * toString never triggers the computation.
 */
package app.lazy;

import java.io.Serializable;

import app.action.ActionRunner;
import checks.Preconditions;

public final class SynchronizedLazy implements Serializable {
    public ActionRunner initializer;
    public volatile Object value;
    public final Object lock;

    public SynchronizedLazy(ActionRunner initializer) {
        this.initializer = initializer;
        this.value = LazyState.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        Object local2 = this.value;
        LazyState local1 = LazyState.UNINITIALIZED;
        if (local2 != local1) {
            return local2;
        } else {
            synchronized (lock) {
                // Rechecks under the lock because another thread may have stored the value in the
                // meantime; if run throws, the marker stays and a later call retries with the same
                // initializer.
                local2 = this.value;
                if (local2 == local1) {
                    Preconditions.checkNotNull(this.initializer);
                    local2 = this.initializer.run();
                    this.value = local2;
                    this.initializer = null;
                }
            }

            return local2;
        }
    }

    @Override
    public final String toString() {
        return this.value != LazyState.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
    }
}
