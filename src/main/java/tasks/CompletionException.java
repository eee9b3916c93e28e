package tasks;

/** Thrown when a task is completed a second time; the message says how it first completed. */
public final class CompletionException extends IllegalStateException {
    public static int initMarker;

    public CompletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
