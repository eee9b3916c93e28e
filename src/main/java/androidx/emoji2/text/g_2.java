package androidx.emoji2.text;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import emoji.LoadCallback;

/**
 * Copy of emoji2's EmojiCompat: the process-wide instance (a()), the load callbacks (b) under
 * lock a, and the load state (b()).
 */
public final class g_2 {
    public static final int LOAD_STATE_LOADING = 0;
    public static volatile g_2 instance;

    public final ReentrantReadWriteLock a = new ReentrantReadWriteLock();
    public final Set<LoadCallback> b = new CopyOnWriteArraySet<>();
    public int loadState = LOAD_STATE_LOADING;

    public static g_2 a() {
        if (instance == null) {
            synchronized (g_2.class) {
                if (instance == null) {
                    instance = new g_2();
                }
            }
        }
        return instance;
    }

    public int b() {
        a.readLock().lock();
        try {
            return loadState;
        } finally {
            a.readLock().unlock();
        }
    }
}
