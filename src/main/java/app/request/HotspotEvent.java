package app.request;

import android.os.RemoteException;

import app.bluetooth.subscriber.ScanController;
import app.tasks.CompletionSource;
import app.tasks.CompletionTask;

import java.util.ArrayDeque;

/**
 * Either the method a call runs against the client (autoResolve, features and invoke), or the
 * queue of completion listeners of a task (features is then the queue's lock and pending the
 * queue).
 */
public abstract class HotspotEvent {
    public boolean autoResolve;
    public Object features = new Object();
    public Object pending;
    public boolean flushing;

    public abstract void invoke(Object client, CompletionSource completer) throws RemoteException;

    /** Hands the completed task to every queued listener; one flush runs at a time. */
    public final void enqueue(ScanController task) {
        synchronized (features) {
            if (pending == null || flushing) {
                return;
            }
            flushing = true;
        }
        while (true) {
            CompletionTask next;
            synchronized (features) {
                next = (CompletionTask) ((ArrayDeque) pending).poll();
                if (next == null) {
                    flushing = false;
                    return;
                }
            }
            next.onComplete(task);
        }
    }
}
