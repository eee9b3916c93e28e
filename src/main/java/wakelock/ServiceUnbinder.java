/*
 * Unbinds a service connection and swallows the exceptions an unbound or already-gone connection
 * raises, so callers can unbind without checking state first.
 */
package wakelock;

import android.content.Context;

import app.connection.ServiceConnectionCallback;

import java.util.NoSuchElementException;

public final class ServiceUnbinder {

    public static final Object lock = new Object();
    public static volatile ServiceUnbinder instance;

    public final void unbind(Context context, ServiceConnectionCallback connectionCallback) {
        try {
            context.unbindService(connectionCallback);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException e) {
            // The connection was not bound or is already gone.
        }
    }
}
