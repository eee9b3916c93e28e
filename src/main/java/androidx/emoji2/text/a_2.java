package androidx.emoji2.text;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copy of the emoji library's obfuscated background thread factory: threads named after the pool,
 * numbered from 1.
 */
public final class a_2 implements ThreadFactory {

    public final int kind;
    public final String name;
    private final AtomicInteger count = new AtomicInteger();

    public a_2(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name + count.incrementAndGet());
    }
}
