package app.connection;

/** Options of the telemetry client; it carries no settings of its own. */
public final class ClientOptions {
}
