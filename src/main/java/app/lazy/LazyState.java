package app.lazy;

/** Marks a SynchronizedLazy whose value has not been computed yet. */
public final class LazyState {
    public static final LazyState UNINITIALIZED = new LazyState();

    private LazyState() {
    }
}
