package connection;

/** The owner that creates the handover connectors and hands itself to them. */
public interface ConnectionOwner {
}
