package app.bluetooth.subscriber;

public interface ScanLifecycle {
    /**
     * Start to scan
     */
    void start();

    /**
     * Pause scanning
     */
    void pause();

    /**
     * Removes pending entries.
     */
    void drain();

    /**
     * Ends scanning begun by start().
     */
    void stop();
}
