package app.tasks;

import app.ble.UwbOobGattCasterImpl;
import app.bluetooth.subscriber.ScanController;

import java.util.Map;

/**
 * A completion listener queued on a task. Its listener (mObj1 the completion source, mObj2 the
 * holder of the pending-call maps) drops the source from the pending map once the task is done.
 */
public final class CompletionTask {
    public final Executor executor;
    public final UwbOobGattCasterImpl listener;

    public CompletionTask(Executor executor, UwbOobGattCasterImpl listener) {
        this.executor = executor;
        this.listener = listener;
    }

    public void onComplete(ScanController task) {
        executor.execute(() -> ((Map) ((UwbOobGattCasterImpl) listener.mObj2).mObj2).remove(listener.mObj1));
    }
}
