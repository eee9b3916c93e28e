/*
 * Routes work to a compute pool, an I/O pool, a scheduled pool or the main-thread Handler, all
 * held in static fields. Every entry point does nothing until started is true, so the pools and
 * mainHandler must be assigned before that. Each pooled task is wrapped in a ReplyRunnable before
 * it is submitted.
 */
package app.util;

import app.request.ReplyRunnable;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import logging.Logger;

public abstract class ExecutorUtil {
    public static Handler mainHandler;
    public static ScheduledThreadPoolExecutor scheduledExecutor;
    public static ThreadPoolExecutor ioExecutor;
    public static ThreadPoolExecutor computeExecutor;
    public static final AtomicInteger startCount = new AtomicInteger(0);
    public static boolean started = false;


    public static void execute(Runnable runnable) {
        if (started) {
            try {
                computeExecutor.execute(new ReplyRunnable(11, runnable));
            } catch (RejectedExecutionException t) {
                Logger.warn("ExecutorUtil", "execute", t.getMessage());
            }
        }
    }

    public static void executeOnIO(Runnable runnable) {
        if (started) {
            try {
                ioExecutor.execute(new ReplyRunnable(11, runnable));
            } catch (RejectedExecutionException t) {
                Logger.warn("ExecutorUtil", "executeOnIO", t.getMessage());
            }
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main looper the runnable runs inline, even before started is set; from other
        // threads it is posted only once started is true.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            runnable.run();
        } else if (started) {
            mainHandler.post(runnable);
        }
    }

    public static ScheduledFuture schedule(Runnable runnable, long delay) {
        if (started) {
            try {
                // The delay is in milliseconds. Callers must handle null, which is returned when
                // not started or when the pool rejects the task.
                return scheduledExecutor.schedule(new ReplyRunnable(11, runnable), delay, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException t) {
                Logger.warn("ExecutorUtil", "schedule", t.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

}
