package app.tasks;

import android.os.Handler;
import android.os.Looper;

/** Runs each task on the main thread. */
public final class Executor implements java.util.concurrent.Executor {
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
