package app.action;

/** A deferred computation; SynchronizedLazy runs it once to produce its value. */
public interface ActionRunner {
    Object run();
}
