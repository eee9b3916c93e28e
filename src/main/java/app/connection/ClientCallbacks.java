package app.connection;

/** Marks the callbacks an ApiClient reports its connection progress to. */
public interface ClientCallbacks {
}
