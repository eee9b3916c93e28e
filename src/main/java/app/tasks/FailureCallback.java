package app.tasks;

/** Told when the work it waits for fails. */
public interface FailureCallback {
    void onFailure(Exception exception);
}
