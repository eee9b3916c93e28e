package app.provider;

import android.os.Handler;

import java.util.concurrent.Callable;

/** Runs callable on the worker thread and hands its result (null on failure) to callback on handler. */
public final class ExecutionTask implements Runnable {
    public Callable callable;
    public ReplyCallback callback;
    public Handler handler;

    @Override
    public void run() {
        Object result;
        try {
            result = callable.call();
        } catch (Exception e) {
            result = null;
        }
        Object reply = result;
        handler.post(() -> callback.accept(reply));
    }
}
