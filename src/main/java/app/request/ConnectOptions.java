package app.request;

/** Receives the progress of an ApiClient's connect. */
public interface ConnectOptions {
}
