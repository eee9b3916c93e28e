/*
 * Holds one shared Executor that posts every task to the main thread.
 */
package app.tasks;

public final class Schedulers {
    public static final Executor MAIN = new Executor();

    private Schedulers() {
    }
}
