package app.ambient;

/** A contact found nearby: its number as UTF-8 bytes and the time it was found, in ms. */
public final class FoundContact {
    public final byte[] payload;
    public final long timestamp;

    public FoundContact(byte[] payload, long timestamp) {
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
