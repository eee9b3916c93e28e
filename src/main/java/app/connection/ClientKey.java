package app.connection;

/** Identifies the client an API is built for. */
public final class ClientKey {
}
