/*
 * Shared static holders: a per-thread value slot, a weakly keyed cache and a lock object.
 */
package app.resources;

import java.util.WeakHashMap;

public abstract class ThemeCaches {
    public static final ThreadLocal threadLocalValues = new ThreadLocal<>();
    public static final WeakHashMap weakCache = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();
}
