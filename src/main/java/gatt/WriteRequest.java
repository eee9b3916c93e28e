package gatt;

/** One queued characteristic write: the value and the write type to set right before it is sent. */
public final class WriteRequest {
    public final int writeType;
    public final byte[] value;

    public WriteRequest(int writeType, byte[] value) {
        this.writeType = writeType;
        this.value = value;
    }
}
