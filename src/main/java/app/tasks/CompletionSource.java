package app.tasks;

import app.bluetooth.subscriber.ScanController;
import app.request.HotspotEvent;

/**
 * Completes its task. In the task (controller), primary is the lock, useIndicator the completion
 * flag, nestedOffsets the failure, target the result and parent the listener queue.
 */
public final class CompletionSource implements FailureCallback {
    public final ScanController controller;

    public CompletionSource(ScanController controller) {
        this.controller = controller;
    }

    /** Fails the task; a task completed before throws the duplicate-completion exception. */
    public void setException(Exception exception) {
        ScanController task = controller;
        synchronized (task.primary) {
            if (task.useIndicator) {
                task.throwDuplicateCompletion();
            }
            task.useIndicator = true;
            task.nestedOffsets = exception;
        }
        ((HotspotEvent) task.parent).enqueue(task);
    }

    @Override
    public void onFailure(Exception exception) {
        setException(exception);
    }
}
