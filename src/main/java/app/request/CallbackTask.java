package app.request;

/** A fragment that lifecycle callbacks can be attached to. */
public interface CallbackTask {
}
